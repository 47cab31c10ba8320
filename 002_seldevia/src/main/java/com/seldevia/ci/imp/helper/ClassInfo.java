package com.seldevia.ci.imp.helper;

import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.util.Hashtable;

/**
 * The values of a category class that TEF import and export need, read once from the repository.
 * The TEF processing keeps them by class name in a cache shared by all its users (getClassInfo,
 * putClassInfo); it is cleared at the end of each TEF document. An empty confidence or type counts
 * as "off", as the export writes it.
 */
public class ClassInfo
{
    /**
     * Reads the class of the given name; a class that is not found or cannot be read gives an
     * invalid ClassInfo.
     */
    public ClassInfo(String strName, IDfSession oSession)
    {
        mstrName = strName;
        try
        {
            ICategoryClass oClass = DocbaseUtil.findClass(oSession, strName);
            if (oClass != null)
            {
                setFromClass(oClass);
            }
        }
        catch (DfException e)
        {
            LogUtil.error(this, "Tef.Error.Exception", null, e);
        }
    }

    private ClassInfo(ICategoryClass oClass) throws DfException
    {
        mstrName = oClass.getObjectName();
        setFromClass(oClass);
    }

    /**
     * @return the cached ClassInfo of the class of that name, or null
     */
    public static ClassInfo getClassInfo(String strName)
    {
        return (strName == null) ? null : s_classInfos.get(strName);
    }

    /**
     * Caches the values of the given class under its name.
     * @return the new ClassInfo, or null if the class could not be read
     */
    public static ClassInfo putClassInfo(ICategoryClass oClass)
    {
        try
        {
            ClassInfo oInfo = new ClassInfo(oClass);
            s_classInfos.put(oInfo.getName(), oInfo);
            return oInfo;
        }
        catch (DfException e)
        {
            LogUtil.error(ClassInfo.class, "Tef.Error.Exception", null, e);
            return null;
        }
    }

    /**
     * Reads the class of that name from the repository and caches it.
     * @return the new ClassInfo, or null if no such class exists
     */
    public static ClassInfo putClassInfo(String strName, IDfSession oSession)
    {
        if (strName == null)
        {
            return null;
        }
        ClassInfo oInfo = new ClassInfo(strName, oSession);
        if (!oInfo.isValid())
        {
            return null;
        }
        s_classInfos.put(strName, oInfo);
        return oInfo;
    }

    public static void removeClassInfo(String strName)
    {
        s_classInfos.remove(strName);
    }

    public static void clearClassInfo()
    {
        s_classInfos.clear();
    }

    private void setFromClass(ICategoryClass oClass) throws DfException
    {
        mId = oClass.getObjectId();
        mstrKeywordConf = offIfEmpty(oClass.getKeywordConf());
        mfKeywordStem = !oClass.isKeywordStyleSet("nostem");
        mfKeywordPhraseOrderExact = !oClass.isKeywordStyleSet("random");
        mstrImpliedKeywordConf = offIfEmpty(oClass.getImpliedKeywordConf());
        mfImpliedKeywordStem = !oClass.isImpliedKeywordStyleSet("nostem");
        mfImpliedKeywordPhraseOrderExact = !oClass.isImpliedKeywordStyleSet("random");
        mstrEvidencePropType = offIfEmpty(oClass.getEvidencePropagationType());
        mstrEvidencePropConf = offIfEmpty(oClass.getEvidencePropagationConf());
        mstrCatEvidenceConf = offIfEmpty(oClass.getCategoryEvidenceConf());
    }

    private static String offIfEmpty(String strValue)
    {
        return (strValue == null || strValue.length() == 0) ? "off" : strValue;
    }

    /**
     * @return true if the class was found in the repository
     */
    public boolean isValid()
    {
        return mId != null;
    }

    public IDfId getId()
    {
        return mId;
    }

    public String getName()
    {
        return mstrName;
    }

    public String getKeywordConf()
    {
        return mstrKeywordConf;
    }

    public boolean isKeywordStem()
    {
        return mfKeywordStem;
    }

    public boolean isKeywordPhraseOrderExact()
    {
        return mfKeywordPhraseOrderExact;
    }

    public String getImpliedKeywordConf()
    {
        return mstrImpliedKeywordConf;
    }

    public boolean isImpliedKeywordStem()
    {
        return mfImpliedKeywordStem;
    }

    public boolean isImpliedKeywordPhraseOrderExact()
    {
        return mfImpliedKeywordPhraseOrderExact;
    }

    public String getEvidencePropType()
    {
        return mstrEvidencePropType;
    }

    public String getEvidencePropConf()
    {
        return mstrEvidencePropConf;
    }

    public String getCatEvidenceConf()
    {
        return mstrCatEvidenceConf;
    }

    private static final Hashtable<String, ClassInfo> s_classInfos = new Hashtable<String, ClassInfo>();

    private final String mstrName;
    private IDfId mId;
    private String mstrKeywordConf;
    private boolean mfKeywordStem;
    private boolean mfKeywordPhraseOrderExact;
    private String mstrImpliedKeywordConf;
    private boolean mfImpliedKeywordStem;
    private boolean mfImpliedKeywordPhraseOrderExact;
    private String mstrEvidencePropType;
    private String mstrEvidencePropConf;
    private String mstrCatEvidenceConf;
}
