package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

/**
 * Adds a parent link, which is set when this reference is added as a subcategory of another
 * reference.
 */
class DfcCategoryReference extends AbstractCategoryReference {

    /**
     * <p>Constructor for DfcCategoryReference.</p>
     *
     * @param name a {@link java.lang.String} object.
     * @param id a {@link java.lang.String} object.
     * @param targetAttribute a {@link java.lang.String} object.
     * @param tax a {@link com.seldevia.cis.service.internal.adapter.dfc.DfcCategoryReference} object.
     */
    DfcCategoryReference(String name, String id, String targetAttribute, DfcCategoryReference tax) {
        super(name, id, targetAttribute, tax);
    }

    /** {@inheritDoc} */
    @Override
    public void addSubCategory(CategoryReference categoryRef) {
        // Only the child's parent link is set; no list of children is kept here. The child must be
        // a DfcCategoryReference, or the cast throws.
        assert categoryRef != null : "null subcategory for taxonomy/category " + this;
        ((DfcCategoryReference)categoryRef).m_parent = this;
    }

    /**
     * This is null for a reference that was never added as a subcategory.
     */
    DfcCategoryReference getParent() {
        return m_parent;
    }

    @Override
    public DfcCategoryReference getTaxonomyRef() {
        return (DfcCategoryReference)super.getTaxonomyRef();
    }



    /**
     * Not final, because the parent's addSubCategory assigns it after construction.
     */
    private DfcCategoryReference    m_parent;
}
