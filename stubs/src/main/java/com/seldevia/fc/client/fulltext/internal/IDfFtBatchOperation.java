/*
 * Stand-in for the content repository's client library: a retrieval for several objects at once.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.Collection;
import java.util.Map;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A retrieval an export needs for each object of a batch; its text names it.
 */
public interface IDfFtBatchOperation
{
    /**
     * @return a result per object id
     */
    Map<?, ?> batchRetrieval(Collection<IDfId> ids) throws DfException;
}
