package com.seldevia.ci.imp.helper;

import com.seldevia.fc.client.IDfSession;

/**
 * A categoryLink of a TEF file: the child category is to be linked under the parent category.
 */
public class CategoryLinkInfo
{
    public CategoryLinkInfo(CategoryInfo oParent, CategoryInfo oChild)
    {
        mParent = oParent;
        mChild = oChild;
    }

    public CategoryInfo getParent()
    {
        return mParent;
    }

    public CategoryInfo getChild()
    {
        return mChild;
    }

    /**
     * Looks the parent up in the repository; its id stays null if it is not found.
     */
    public void determineParentId(IDfSession oSession)
    {
        mParent.generateId(oSession);
    }

    /**
     * Looks the child up in the repository; its id stays null if it is not found.
     */
    public void determineChildId(IDfSession oSession)
    {
        mChild.generateId(oSession);
    }

    private final CategoryInfo mParent;
    private final CategoryInfo mChild;
}
