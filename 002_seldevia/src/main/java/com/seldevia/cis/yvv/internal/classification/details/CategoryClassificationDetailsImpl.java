/*
 * Holds a single CategoryAssignmentImpl as the classification details of a category. It is exposed
 * through the public details interface and tagged, through the type parameter, as details for
 * Category nodes. The assignment is fixed at construction and returned unchanged.
 */
package com.seldevia.cis.yvv.internal.classification.details;

import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.details.CategoryClassificationDetails;
import com.seldevia.cis.yvv.internal.taxo.impl.CategoryAssignmentImpl;
import com.seldevia.cis.yvv.taxo.category.Category;

/** Implements {@link CategoryClassificationDetails} as well as {@link InternalClassificationDetails}. */
public class CategoryClassificationDetailsImpl
        implements CategoryClassificationDetails, InternalClassificationDetails<Category>
{
    private final CategoryAssignmentImpl m_categoryAssignment;

    public CategoryClassificationDetailsImpl(CategoryAssignmentImpl categoryAssignment)
    {
        // Null is rejected only when assertions are enabled; otherwise it is stored and returned
        // by the getter.
        assert categoryAssignment != null;
        m_categoryAssignment = categoryAssignment;
    }

    public CategoryAssignment getCategoryAssignment()
    {
        return m_categoryAssignment;
    }

    public String toString()
    {
        return "categoryAssignment=" + m_categoryAssignment;
    }

}
