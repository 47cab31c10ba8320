/*
 * Holds the fixed identity of a category: its name, its id, the document attribute it targets and
 * an optional parent taxonomy reference. It also holds a qualifier set that can be replaced at any
 * time. Subclasses decide how sub-categories are handled.
 */
package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;

public abstract class AbstractCategoryReference implements CategoryReference
{

    private final String m_name;
    private final String m_id;
    private final String m_targetAttribute;
    /**
     * Null when the reference was created without a taxonomy reference.
     */
    private final AbstractCategoryReference m_taxonomyRef;
    /**
     * Null until setQualifierSet is called; this is the only field that can change after
     * construction.
     */
    private QualifierSet m_qualifierSet;


    protected AbstractCategoryReference(String name,
                                           String id,
                                           String targetAttribute,
                                           AbstractCategoryReference taxRef)
    {
        // These checks run only when assertions are enabled; otherwise blank values pass through
        // unchecked.
        assert (name != null && name.trim().length() != 0): "Invalid name=[" + name + "]";
        assert (id != null): "Null id";
        assert (targetAttribute != null && targetAttribute.trim().length() != 0): "Invalid targetAttribute=[" + targetAttribute + "]";

        m_name = name;
        m_id = id;
        m_targetAttribute = targetAttribute;
        m_taxonomyRef = taxRef;
        m_qualifierSet = null;
    }


    /**
     * @see com.seldevia.cis.yvv.taxo.category.CategoryReference#setQualifierSet
     */
    public void setQualifierSet(QualifierSet qualifierSet)
    {
        m_qualifierSet = qualifierSet;
    }


    /**
     * @see com.seldevia.cis.yvv.taxo.category.CategoryReference#getQualifierSet
     */
    public QualifierSet getQualifierSet()
    {
        return m_qualifierSet;
    }


    public String getName()
    {
        return m_name;
    }


    public String getId()
    {
        return m_id;
    }


    public String getTargetAttribute()
    {
        return m_targetAttribute;
    }


    public AbstractCategoryReference getTaxonomyRef()
    {
        return m_taxonomyRef;
    }


    /**
     * @see Object#toString
     */
    public String toString()
    {
        // For example, name Sports and id 42 give Sports/42.
        return m_name + "/" + m_id;
    }

}
