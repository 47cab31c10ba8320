/*
 * Category reference for the file-based back end. Construction defers to the abstract base,
 * sub-categories passed to addSubCategory are ignored, and the taxonomy reference is returned
 * already cast to this type.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

/**
 * Simple category reference for the file-based implementation. Only used for
 * test and debugging purpose.
 */
class FsCategoryReference extends AbstractCategoryReference {

    FsCategoryReference(String name, String id,
                                 String targetAttribute, FsCategoryReference tax) {
        super(name, id, targetAttribute, tax);
    }

    public void addSubCategory(CategoryReference categoryRef) {
    }

    public FsCategoryReference getTaxonomyRef() {
        return (FsCategoryReference) super.getTaxonomyRef();
    }

    /**
     * Printing a reference shows only its name.
     */
    public String toString() {
        return getName();
    }
}
