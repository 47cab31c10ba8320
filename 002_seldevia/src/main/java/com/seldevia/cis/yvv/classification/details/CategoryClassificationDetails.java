package com.seldevia.cis.yvv.classification.details;

import com.seldevia.cis.yvv.classification.CategoryAssignment;

/**
 * Represents details about the classification score of a category.
 */
public interface CategoryClassificationDetails
{
    /**
     * Gets the category that contributed to the classification score.
     */
    CategoryAssignment getCategoryAssignment();
}
