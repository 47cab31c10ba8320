package com.seldevia.ci.imp.helper;

import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the attributes that a subtype adds to a base type (the extended attributes that TEF files
 * carry for categories and taxonomies of a subtype).
 */
public class SubtypeAttributeHelper
{
    /**
     * Remembers the attributes of the base type.
     */
    public void initialize(IDfType oBaseType) throws DfException
    {
        mBaseAttrNames.clear();
        int iCount = oBaseType.getTypeAttrCount();
        for (int i = 0; i < iCount; i++)
        {
            mBaseAttrNames.add(oBaseType.getTypeAttr(i).getName());
        }
    }

    /**
     * @param oSubtype the base type or one of its subtypes
     * @return the attributes of the subtype that the base type has not, in the type's order
     */
    public SubtypeAttrInfo[] getAttributes(IDfType oSubtype) throws DfException
    {
        List<SubtypeAttrInfo> oAttrs = new ArrayList<SubtypeAttrInfo>();
        int iCount = oSubtype.getTypeAttrCount();
        for (int i = 0; i < iCount; i++)
        {
            IDfAttr oAttr = oSubtype.getTypeAttr(i);
            if (!mBaseAttrNames.contains(oAttr.getName()))
            {
                oAttrs.add(new SubtypeAttrInfo(oAttr.getName(), oAttr.getDataType()));
            }
        }
        return oAttrs.toArray(new SubtypeAttrInfo[oAttrs.size()]);
    }

    private final Set<String> mBaseAttrNames = new HashSet<String>();
}
