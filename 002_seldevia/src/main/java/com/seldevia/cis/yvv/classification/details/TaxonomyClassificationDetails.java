package com.seldevia.cis.yvv.classification.details;

/**
 * Represents details about the classification score of a taxonomy.
 */
public interface TaxonomyClassificationDetails
{
    /**
     * Gets the number of categories which received a score that is
     * equal/greater than the threshold sent as input to classify operation(s).
     * @return a value greater than or equal to the value returned by
     * {@link #getCandidateCategoryCount()}
     */
    int getOnTargetCategoryCount();

    /**
     * Gets the number of categories which received a score that is
     * greater than the threshold sent as input to classify operation(s).
     * @return a value smaller than or equal to the value returned by
     * {@link #getOnTargetCategoryCount()}
     */
    int getCandidateCategoryCount();

    /**
     * Gets the number of categories which received a score that is equal to zero.
     * @return the number of unassigned categories.
     */
    int getUnassignedCategoryCount();

    /**
     * Gets the total number of categories in the taxonomy.
     * @return a value that is equal to the sum of the values returned
     * by {@link #getOnTargetCategoryCount()},
     * {@link #getCandidateCategoryCount()},
     * {@link #getUnassignedCategoryCount()}.
     */
    int getTotalCategoryCount();
}
