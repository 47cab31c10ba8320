package com.seldevia.ci.imp.helper;

/**
 * The name and data type (IDfValue.DF_*) of an attribute that a subtype adds to its base type.
 */
public class SubtypeAttrInfo
{
    public SubtypeAttrInfo(String strName, int iType)
    {
        mstrName = strName;
        miType = iType;
    }

    public String getName()
    {
        return mstrName;
    }

    public int getType()
    {
        return miType;
    }

    private final String mstrName;
    private final int miType;
}
