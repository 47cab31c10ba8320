/*
 * Stand-in for the content repository's client library: an object type.
 */
package com.seldevia.fc.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

/**
 * An object type: its super type, the two-digit tag that starts its objects' ids, its own
 * attributes and the default ACL that ALTER TYPE sets. Its single-valued own attributes are the
 * columns of the table &lt;name&gt;_s; the views &lt;name&gt;_all (all versions) and &lt;name&gt;
 * (current versions) join the tables of the type and its super types.
 */
final class TypeDef implements IDfType
{
    final String m_name;
    final TypeDef m_super;
    final String m_tag;
    final List<AttrDef> m_own;
    final List<AttrDef> m_all;
    volatile String m_defaultAcl = "";
    volatile String m_defaultAclDomain = "";

    TypeDef(String name, TypeDef superType, String tag, List<AttrDef> own)
    {
        m_name = name;
        m_super = superType;
        m_tag = tag;
        m_own = Collections.unmodifiableList(new ArrayList<AttrDef>(own));
        List<AttrDef> all = new ArrayList<AttrDef>();
        if (superType != null)
        {
            all.addAll(superType.m_all);
        }
        all.addAll(own);
        m_all = Collections.unmodifiableList(all);
    }

    AttrDef find(String name)
    {
        for (AttrDef a : m_all)
        {
            if (a.m_name.equalsIgnoreCase(name))
            {
                return a;
            }
        }
        return null;
    }

    boolean isA(String typeName)
    {
        for (TypeDef t = this; t != null; t = t.m_super)
        {
            if (t.m_name.equalsIgnoreCase(typeName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the chain from the root type down to this one
     */
    List<TypeDef> chain()
    {
        List<TypeDef> chain = new ArrayList<TypeDef>();
        for (TypeDef t = this; t != null; t = t.m_super)
        {
            chain.add(0, t);
        }
        return chain;
    }

    // ---- IDfType

    public String getName() throws DfException
    {
        return m_name;
    }

    public IDfType getSuperType() throws DfException
    {
        return m_super != null && !m_super.m_name.equals(Docbase.ROOT_TYPE) ? m_super : null;
    }

    public boolean isTypeOf(String typeName) throws DfException
    {
        return isA(typeName);
    }

    public int getTypeAttrCount() throws DfException
    {
        return m_all.size();
    }

    public IDfAttr getTypeAttr(int index) throws DfException
    {
        return m_all.get(index);
    }

    public int findTypeAttrIndex(String attrName) throws DfException
    {
        for (int i = 0; i < m_all.size(); i++)
        {
            if (m_all.get(i).m_name.equalsIgnoreCase(attrName))
            {
                return i;
            }
        }
        return -1;
    }

    public int getInt(String attrName) throws DfException
    {
        if (attrName.equals("attr_count"))
        {
            return m_all.size();
        }
        if (attrName.equals("start_pos"))
        {
            return m_all.size() - m_own.size();
        }
        if (attrName.equals("type_category"))
        {
            return 0;
        }
        throw new DfException("DM_API_E_BADATTRNAME: no integer attribute " + attrName + " on dm_type");
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
