package com.seldevia.ci.imp;

import com.seldevia.ci.ICategory;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Hashtable;
import java.util.Vector;

/**
 * What the category implementation offers its validators and its own recursive delete.
 */
public interface ICategoryInternal extends ICategory
{
    /**
     * @return the parent folders queued by link() for the next save (the queue itself)
     */
    Vector getAddParents();

    /**
     * Deletes this category: unlinks its other contents and deletes the child categories that have
     * no other parent.
     * @param oAllChildList the ids of the categories being deleted by the calls above this one
     * @param oParentId the id of the category whose delete called this one, or null
     */
    void safeDeleteCategory(Hashtable oAllChildList, IDfId oParentId) throws DfException;
}
