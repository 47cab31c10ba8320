/*
 * Provides the shared part of a category assign manager. It creates category references through a
 * subclass hook and remembers each one by id. It answers name, id and target attribute questions
 * about an assignment by reading that assignment's category reference. Subclasses supply the
 * concrete reference type and the operations that assign categories to documents or filter them
 * out. Creating a reference and looking one up by id both use this object's lock, so references
 * registered while taxonomies load can be found from other threads.
 */
package com.seldevia.cis.service.internal.content.classification;

import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCategoryAssignManager implements CategoryAssignManager
{

    /**
     * Registry of every reference created here, keyed by id. A later reference with an equal id
     * replaces the earlier one, and no entry is ever removed.
     */
    private final Map<String, AbstractCategoryReference> m_id2ref;


    /**
     * Constructor
     */
    protected AbstractCategoryAssignManager()
    {
        m_id2ref = new HashMap<String, AbstractCategoryReference>();
    }


    /**
     * @see com.seldevia.cis.yvv.taxo.category.CategoryReferenceFactory#createCategoryReference
     */
    public synchronized CategoryReference createCategoryReference(String name,
                                                                 String id,
                                                                 String targetAttr,
                                                                 CategoryReference tax)
    {
        assert (name != null);
        assert (id != null);
        // The parent reference must be null or an AbstractCategoryReference, because the subclass
        // hook accepts only the narrower type.
        assert ((tax == null) || (tax instanceof AbstractCategoryReference));
        AbstractCategoryReference abstractTaxRef = (AbstractCategoryReference) tax;
        AbstractCategoryReference ref = doCreateCategoryReference(name, id, targetAttr, abstractTaxRef);
        m_id2ref.put(id, ref);
        return ref;
    }


    protected abstract AbstractCategoryReference doCreateCategoryReference(String name,
                                                                           String id,
                                                                           String targetAttribute,
                                                                           AbstractCategoryReference taxRef);


    /**
     * @see CategoryAssignManager#getAssignedCategoryName
     */
    public String getAssignedCategoryName(CategoryAssignment categoryAssignment)
    {
        // Requires the assignment's reference to be an AbstractCategoryReference, like those made
        // by createCategoryReference; any other type fails with a ClassCastException. The same
        // holds for the two getters below.
        return ((AbstractCategoryReference) categoryAssignment.getCategoryReference()).getName();
    }


    /**
     * @see CategoryAssignManager#getAssignedCategoryId
     */
    public String getAssignedCategoryId(CategoryAssignment categoryAssignment)
    {
        return ((AbstractCategoryReference) categoryAssignment.getCategoryReference()).getId();
    }


    /**
     * @see CategoryAssignManager#getAssignmentTargetAttribute
     */
    public String getAssignmentTargetAttribute(CategoryAssignment categoryAssignment)
    {
        return ((AbstractCategoryReference) categoryAssignment.getCategoryReference()).getTargetAttribute();
    }


    /**
     * @see CategoryAssignManager#getCategoryReference
     */
    public synchronized AbstractCategoryReference getCategoryReference(String id)
    {
        // Returns null for an id that was never registered.
        return m_id2ref.get(id);
    }

}
