package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory;

import java.util.List;

/**
 * Assigns a category to a document
 * <br>
 *
 */
public interface CategoryAssignManager extends CategoryReferenceFactory
{

    /**
     * Notification that a document set has started; NullCategoryAssignManager ignores it. Because
     * this interface extends CategoryReferenceFactory, the manager that creates category
     * references also reads them back. AbstractCategoryAssignManager casts each assignment's
     * reference to AbstractCategoryReference to get its name, id and target attribute.
     */
    void docsetStarted();

    /**
     * Assigns a given collection of category assignments
     *
     * @param docHandle the document handle
     * @param categoryAssignments list of CategoryAssignment instances
     * @param schedulingProperties scheduling properties
     * @exception ContentException
     */
    void assignCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments,
                          SchedulingProperties schedulingProperties) throws ContentException;


    /**
     * Removes a given collection of category assignments
     *
     * @param docHandle the document handle
     * @param categoryAssignments list of CategoryAssignment instances
     * @exception ContentException
     */
    void filterOutCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments) throws ContentException;


    /**
     * Returns the category's name for a given assignment
     *   
     * @return  the category's name
     */
    String getAssignedCategoryName(CategoryAssignment categoryAssignment);


    /**
     * Returns the category's id for a given assignment
     *   
     * @return  the category's id
     */
    String getAssignedCategoryId(CategoryAssignment categoryAssignment);


    /**
     * Returns the target attribute for a given assignment
     *   
     * @return  the target attribute assigned to the category
     */
    String getAssignmentTargetAttribute(CategoryAssignment categoryAssignment);


    /**
     * @return the category reference attached to the given id
     */
    AbstractCategoryReference getCategoryReference(String id);

}
