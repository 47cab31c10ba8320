/*
 * Stand-in for the content repository's client library: deletes objects.
 */
package com.seldevia.operations;

import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

/**
 * Deletes objects (each object's destroy, so business object hooks run).
 */
public interface IDfDeleteOperation
{
    /**
     * @return the node (an IDfDeleteNode) of the object
     */
    Object add(IDfPersistentObject object) throws DfException;

    /**
     * @return true when every object was deleted
     */
    boolean execute() throws DfException;

    /**
     * @return the IDfOperationError of each object that could not be deleted
     */
    IDfList getErrors() throws DfException;
}
