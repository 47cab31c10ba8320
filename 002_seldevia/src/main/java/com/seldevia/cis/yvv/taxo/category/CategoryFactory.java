package com.seldevia.cis.yvv.taxo.category;

import com.seldevia.cis.yvv.linguistic.Language;

/**
 * A factory, that should be used to create categories.
 */
public interface CategoryFactory
{

    /**
     * Creates a category.
     */
    public Category createCategory(String name, int candidateThreshold, int onTargetThreshold,
            Language language, CategoryReference toCategoryReference);

}
