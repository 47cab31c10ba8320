package com.seldevia.ci.imp.helper;

import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfUtil;

import org.w3c.dom.Element;

/**
 * A category as TEF names it (by name and class name) together with its repository object, once
 * found. generateId looks the object up by name and class, generateName the other way round, by
 * id. The status of the last lookup:
 * 0 found, 1 no class of that name, 2 no category of that name in the class, 3 more than one.
 */
public class CategoryInfo
{
    /**
     * From a TEF element (category, taxonomy, categoryLink, categoryReference, ...): its name and
     * className; without a className, the class of its parent.
     */
    public CategoryInfo(Element oElement, String strParentClassName)
    {
        mstrName = oElement.getAttribute("name");
        mstrClassName = oElement.getAttribute("className");
        if (!TefDefs.isXmlStringValid(mstrClassName))
        {
            mstrClassName = strParentClassName;
        }
    }

    public CategoryInfo(String strName, String strClassName)
    {
        mstrName = strName;
        mstrClassName = strClassName;
    }

    /**
     * From the id of a category object; its name and class are read by generateName or
     * getCategory.
     */
    public CategoryInfo(String strCategoryId)
    {
        mstrCategoryId = strCategoryId;
    }

    public String getName()
    {
        return mstrName;
    }

    public String getClassName()
    {
        return mstrClassName;
    }

    public String getCategoryId()
    {
        return mstrCategoryId;
    }

    public void setCategoryId(String strCategoryId)
    {
        mstrCategoryId = strCategoryId;
    }

    /**
     * @return the object type of the category, once found
     */
    public String getType()
    {
        return mstrType;
    }

    public int getStatus()
    {
        return miStatus;
    }

    /**
     * Looks up the category of this name in this class and keeps its id and type.
     * @return the status (0 found)
     */
    public int generateId(IDfSession oSession)
    {
        ClassInfo oClassInfo = ClassInfo.getClassInfo(mstrClassName);
        if (oClassInfo == null)
        {
            oClassInfo = ClassInfo.putClassInfo(mstrClassName, oSession);
        }
        if (oClassInfo == null)
        {
            miStatus = 1;
            return miStatus;
        }
        IDfCollection oCollection = null;
        try
        {
            IDfQuery oQuery = new DfQuery();
            oQuery.setDQL("select r_object_id, r_object_type from dm_category where object_name = "
                    + DfUtil.toQuotedString(mstrName) + " and class_id = "
                    + DfUtil.toQuotedString(oClassInfo.getId().getId()));
            oCollection = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
            int iCount = 0;
            while (oCollection.next())
            {
                if (iCount++ == 0)
                {
                    mstrCategoryId = oCollection.getId("r_object_id").getId();
                    mstrType = oCollection.getString("r_object_type");
                }
            }
            miStatus = (iCount == 0) ? 2 : (iCount == 1) ? 0 : 3;
            if (miStatus != 0)
            {
                mstrCategoryId = null;
            }
        }
        catch (DfException e)
        {
            LogUtil.error(this, "Tef.Error.Exception", null, e);
            miStatus = 2;
        }
        finally
        {
            close(oCollection);
        }
        return miStatus;
    }

    /**
     * Reads the name, class name and type of the category with this id.
     * @return the status (0 found, 2 no such category)
     */
    public int generateName(IDfSession oSession)
    {
        getCategoryById(oSession);
        return miStatus;
    }

    /**
     * @return the category object (looked up by name and class unless the id is known), or null;
     *         getStatus() tells why
     */
    public ICategory getCategory(IDfSession oSession)
    {
        if (mstrCategoryId == null && generateId(oSession) != 0)
        {
            return null;
        }
        return getCategoryById(oSession);
    }

    private ICategory getCategoryById(IDfSession oSession)
    {
        try
        {
            ICategory oCategory = (ICategory) oSession.getObject(new DfId(mstrCategoryId));
            ICategoryClass oClass = (ICategoryClass) oSession.getObject(oCategory.getClassId());
            mstrName = oCategory.getObjectName();
            mstrClassName = oClass.getObjectName();
            mstrType = oCategory.getTypeName();
            miStatus = 0;
            return oCategory;
        }
        catch (DfException e)
        {
            miStatus = 2;
        }
        catch (ClassCastException e)
        {
            miStatus = 2;
        }
        return null;
    }

    private void close(IDfCollection oCollection)
    {
        try
        {
            if (oCollection != null)
            {
                oCollection.close();
            }
        }
        catch (DfException e)
        {
            LogUtil.error(this, "Tef.Error.Exception", null, e);
        }
    }

    private String mstrName;
    private String mstrClassName;
    private String mstrCategoryId;
    private String mstrType;
    private int miStatus = 2;
}
