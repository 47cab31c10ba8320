/*
 * Immutable per-taxonomy category counts from classification, tagged as details for Taxonomy
 * nodes. The constructor stores the four counts exactly as given, in the order on-target,
 * candidate, unassigned, total. It does not check that they are non-negative or that they add up
 * to the total.
 */
package com.seldevia.cis.yvv.internal.classification.details;

import com.seldevia.cis.yvv.classification.details.TaxonomyClassificationDetails;
import com.seldevia.cis.yvv.taxo.taxonomy.Taxonomy;

/** Implements {@link TaxonomyClassificationDetails} as well as {@link InternalClassificationDetails}. */
public class TaxonomyClassificationDetailsImpl
        implements TaxonomyClassificationDetails, InternalClassificationDetails<Taxonomy>
{
    private final int m_onTargetCategoryCount;

    private final int m_candidateCategoryCount;

    private final int m_unassignedCategoryCount;

    private final int m_totalCategoryCount;

    /**
     * All four parameters are ints in a fixed positional order, so swapping two still compiles;
     * callers must keep this order.
     */
    public TaxonomyClassificationDetailsImpl(int onTargetCategoryCount, int candidateCategoryCount,
                                             int unassignedCategoryCount, int totalCategoryCount)
    {
        m_onTargetCategoryCount = onTargetCategoryCount;
        m_candidateCategoryCount = candidateCategoryCount;
        m_unassignedCategoryCount = unassignedCategoryCount;
        m_totalCategoryCount = totalCategoryCount;
    }

    public int getOnTargetCategoryCount()
    {
        return m_onTargetCategoryCount;
    }

    public int getCandidateCategoryCount()
    {
        return m_candidateCategoryCount;
    }

    public int getUnassignedCategoryCount()
    {
        return m_unassignedCategoryCount;
    }

    public int getTotalCategoryCount()
    {
        return m_totalCategoryCount;
    }

    public String toString()
    {
        // For example, counts 2, 3, 5, 10 render as onTargetCategoryCount=2,
        // candidateCategoryCount=3, unassignedCategoryCount=5, totalCategoryCount=10.
        return "onTargetCategoryCount=" + m_onTargetCategoryCount +
                ", candidateCategoryCount=" + m_candidateCategoryCount +
                ", unassignedCategoryCount=" + m_unassignedCategoryCount +
                ", totalCategoryCount=" + m_totalCategoryCount;
    }
}
