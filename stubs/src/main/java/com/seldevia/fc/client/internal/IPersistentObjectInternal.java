/*
 * Stand-in for the content repository's client library: the export of an object for full-text
 * indexing.
 */
package com.seldevia.fc.client.internal;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtExportResult;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.common.DfException;

/**
 * An object that can be exported for full-text indexing.
 */
public interface IPersistentObjectInternal extends IDfPersistentObject
{
    /**
     * Exports the object as a DOM document: dmftdoc with dmftinternal (r_object_id, r_object_type,
     * i_chronicle_id), dmftmetadata/&lt;type&gt;/&lt;attribute&gt; (one element per value),
     * dmftcontents/dmftcontent/dmftcontentref (the URL of the content exported to a file) and
     * dmftcustom, which the object's and its aspects' customExportForIndexing fill.
     */
    IDfFtExportResult exportForFtIndexing(String operation, IDfFtOptions options, IDfFtFileStoreMap fileStoreMap,
        IDfFtBatchOpManager batchOpManager) throws DfException;
}
