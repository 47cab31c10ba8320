package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.category.QualifierSet;

/**
 * Null implementation of {@link CategoryReference}
 * <p/>
 * This <code>CategoryReference</code> implementation is a non-op for
 * {@link #addSubCategory(CategoryReference)} method, so added sub-references
 * will not be kept.
 *
 * @see NullCategoryReferenceFactory
 */
public class NullCategoryReference implements CategoryReference {
    private final String m_name;

    /**
     * Null until setQualifierSet is called.
     */
    private QualifierSet m_qualifierSet = null;

    public NullCategoryReference(final String name) {
        m_name = name;
    }

    /**
     * Left empty on purpose: sub-references are dropped, as the class contract states.
     */
    public void addSubCategory(final CategoryReference categoryRef) {
    }

    public void setQualifierSet(final QualifierSet qualifierSet) {
        m_qualifierSet = qualifierSet;
    }

    public QualifierSet getQualifierSet() {
        return m_qualifierSet;
    }

    @Override
    public String toString() {
        // Returns the name exactly as given to the constructor, which may be null.
        return m_name;
    }
}
