/*
 * Stand-in for the content repository's client library: a folder or cabinet.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A folder (a cabinet is a folder without a parent).
 */
public interface IDfFolder extends IDfSysObject
{
    /**
     * @param attrNames the attributes to select
     * @return the current versions linked to the folder
     */
    IDfCollection getContents(String attrNames) throws DfException;

    int getFolderPathCount() throws DfException;

    /**
     * @return a path of the folder itself
     */
    String getFolderPath(int index) throws DfException;
}
