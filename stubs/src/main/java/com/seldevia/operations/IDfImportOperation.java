/*
 * Stand-in for the content repository's client library: imports files as documents.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Imports files as documents into a folder.
 */
public interface IDfImportOperation
{
    void setSession(IDfSession session) throws DfException;

    void setDestinationFolderId(IDfId folderId) throws DfException;

    /**
     * @return the node (an IDfImportNode) of the file
     */
    Object add(String filePath) throws DfException;

    /**
     * @return true when every file was imported
     */
    boolean execute() throws DfException;
}
