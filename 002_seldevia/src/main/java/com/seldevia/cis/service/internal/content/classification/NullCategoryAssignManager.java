/*
 * Supplies a category assign manager that does no classification work: assigning categories to a
 * document and filtering them out both do nothing, and the references it creates ignore
 * sub-categories. References are still registered by id through the inherited factory, so lookup
 * by id and the name, id and target attribute queries keep working for taxonomies loaded with it.
 */
package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.List;

/**
 * This class builds Null objects, so that the classification is not done
 * <br>
 *
 */
public class NullCategoryAssignManager extends AbstractCategoryAssignManager
{

    /**
     * @see CategoryAssignManager#docsetStarted
     */
    public void docsetStarted()
    {
        // Nothing
    }


    /**
     * @see AbstractCategoryAssignManager#doCreateCategoryReference
     */
    protected AbstractCategoryReference doCreateCategoryReference(String name, String id,
                                                                  String targetAttr, AbstractCategoryReference tax)
    {
        // The parent reference must be null or a NullCategoryReference; a reference from another
        // manager fails this cast with a ClassCastException.
        return new NullCategoryReference(name, id, targetAttr, (NullCategoryReference) tax);
    }


    /**
     * NOP
     */
    public void filterOutCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments)
    {
        // NOP
    }


    /**
     * NOP
     */
    public void assignCategories(DocHandle docHandle, List<CategoryAssignment> categoryAssignments,
                                 SchedulingProperties schedulingProperties) throws ContentException
    {
        // NOP
    }


    /**
     * Internal category reference that ignores sub-categories
     */
    private static class NullCategoryReference extends AbstractCategoryReference
    {

        NullCategoryReference(String name, String id, String targetAttribute,
                              NullCategoryReference tax)
        {
            super(name, id, targetAttribute, tax);
        }


        /**
         * @see CategoryReference#addSubCategory
         */
        public void addSubCategory(CategoryReference categoryRef)
        {
            // NOP
        }


        /**
         * Narrows the return type; the cast holds because the constructor accepts only a
         * NullCategoryReference parent.
         */
        public NullCategoryReference getTaxonomyRef()
        {
            return (NullCategoryReference) super.getTaxonomyRef();
        }


        /**
         * Display the category's name
         *   
         * @return  the category's name
         */
        public String toString()
        {
            // Shows only the name, unlike the inherited name/id form.
            return getName();
        }

    }

}
