package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.linguistic.Language;

/**
 * Takes no parent and no expression. Subcategories are linked later through
 * Category.addSubCategory, and the expression through Category.setExpression.
 */
public interface CategoryFactory
{
    /**
     * Constructs a new category.
     *
     * @param name 			    category name
     * @param candidateThreshold candidate threshold
     * @param onTargetThreshold  on-target threshold
     * @param language 			language of the category
     * @param reference          external reference
     * @return Category         the category
     */
    Category createCategory(String name,
                                            int candidateThreshold, int onTargetThreshold,
                                            Language language,
                                            CategoryReference reference);


}
