/*
 * Stand-in for the content repository's client library: a file of an import operation.
 */
package com.seldevia.operations;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A file to import.
 */
public interface IDfImportNode
{
    void setNewObjectName(String name) throws DfException;

    /**
     * @return the id of the document the import made (the null id before)
     */
    IDfId getNewObjectId() throws DfException;
}
