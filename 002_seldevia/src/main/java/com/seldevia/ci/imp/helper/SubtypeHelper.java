package com.seldevia.ci.imp.helper;

import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;

/**
 * Tells the category types (dm_category and its subtypes, dm_taxonomy among them) from other types.
 */
public class SubtypeHelper
{
    /**
     * @param oType an object type, or null
     * @return true if the type is dm_category or one of its subtypes
     */
    public static boolean isCategory(IDfType oType) throws DfException
    {
        return oType != null && oType.isTypeOf("dm_category");
    }
}
