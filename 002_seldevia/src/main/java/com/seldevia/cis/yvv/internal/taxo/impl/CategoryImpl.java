/*
 * Builds and holds one category node of a taxonomy tree: its name, language, two assignment
 * thresholds, an optional expression, subcategories and parent link. Each mutator calls
 * checkNotImmutable from the superclass before changing anything. assignCategoryIndex draws a
 * number from the shared support data and must run before getCategoryIndex. A category may be
 * attached under several parents; the first attachment sets the parent link, and later ones only
 * raise the multiple-parents flag.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;
import com.seldevia.cis.yvv.taxo.expression.Expression;

import java.util.ArrayList;
import java.util.Collection;

public class CategoryImpl extends TaxoCatNodeImpl implements Category, InternalNode
{
    private final String m_name;
    
    private final Language m_language;
    
    /**
     * Not final because changeCategory can replace both thresholds after construction.
     */
    private int m_candidateThreshold;
    
    private int m_onTargetThreshold;
    
    /**
     * -1 means no index has been assigned yet; any value of 0 or more comes from the support data.
     */
    private int m_index = -1;
    
    private InternalExpression m_expression;
    
    private Collection<CategoryImpl> m_categories;
    
    private String m_description;

    private CategoryImpl m_parent;
    
    private boolean m_hasMultipleParents;
    

    CategoryImpl(String name, int candidateThreshold, int onTargetThreshold, 
        Language language, CategoryReference categoryRef, TaxoSupportData tsd)
    {
        super(categoryRef, tsd);
        
        // Both thresholds are percentages in 0..100, and CategoryAssignmentImpl compares
        // assignment confidence against them.
        assert 0 <= candidateThreshold && candidateThreshold <= 100 : "candidateThreshold="+candidateThreshold;
        assert 0 <= onTargetThreshold && onTargetThreshold <= 100 : "onTargetThreshold="+onTargetThreshold;
        
        m_name = name;
        m_language = language;
        m_candidateThreshold = candidateThreshold;
        m_onTargetThreshold = onTargetThreshold;
        m_expression = null;
        m_categories = new ArrayList<CategoryImpl>();
        m_parent = null;
        m_hasMultipleParents = false;
    }

    
    //-------------------------------------------------------------------------
    public int getCategoryIndex()
    {
        assert m_index >= 0 : "assignCategoryIndex() was never called on object";
        return m_index;
    }

    
    //-------------------------------------------------------------------------
    protected String getCategoryIndexString()
    {
        // Unlike getCategoryIndex, this tolerates a missing index and prints "index=???", so
        // toString works before an index is assigned.
        return "index=" + (m_index >= 0 ? m_index : "???");
    }

    
    //-------------------------------------------------------------------------
    public void assignCategoryIndex()
    {
        checkNotImmutable();
        // An index may be drawn only once per category, and this is checked only when assertions
        // are enabled.
        assert m_index < 0 : "assignCategoryIndex() called more than once on object";
        m_index  = m_supportData.getNewCategoryIndex();
    }

    
    //-------------------------------------------------------------------------
    public Category setExpression(Expression exp)
    {
        checkNotImmutable();
        assert exp != null;       
        
        // A category takes only one expression here; replacing an existing one goes through
        // changeCategory instead.
        if (m_expression != null)
        {
            throw new IllegalStateException("Category " + m_name + " already " +
                "has an expression (" + m_expression + "), cannot set new " +
                "expression (" + exp + ")");
        }

        InternalExpression expint = (InternalExpression)exp;
        
        // An expression object may sit in the tree only once, so one expression cannot be shared
        // by two categories, and marking it as added below blocks any later attempt.
        if (expint.isAlreadyInTree())
        {
            throw new IllegalStateException("Expression was already added to taxonomy tree");
        }

        
        expint.setAddedToTree();
        m_expression = expint;
        
        return this;
    }
        
    
    //-------------------------------------------------------------------------
    public Category addSubCategory(Category subCat)
    {
        checkNotImmutable();
        // The cast means only categories created by this package's implementation can be added;
        // any other Category throws ClassCastException.
        CategoryImpl subCatImpl = (CategoryImpl)subCat;
        
        // There are three cases. A fresh category gets this category as parent and is marked as in
        // the tree. A category already in the tree that has a parent is flagged as having several
        // parents and keeps its first parent. A category already in the tree without a parent,
        // such as a top-level one, takes this category as parent now.
        if (! subCatImpl.isAlreadyInTree())
        {
            assert subCatImpl.getParent() == null;
            subCatImpl.setParent(this);
            subCatImpl.setAddedToTree();
        }
        else
        {
            if (subCatImpl.getParent() != null)
            {
                subCatImpl.m_hasMultipleParents = true;
            }
            else
            {
                subCatImpl.setParent(this);
            }
        }
        
        // The subcategory is added in every case with no duplicate check, so adding the same
        // subcategory twice lists it twice.
        m_categories.add(subCatImpl);
        return this;
    }

    
    //-------------------------------------------------------------------------
    public String getName()
    {
        return m_name;
    }

    
    //-------------------------------------------------------------------------
    public CategoryImpl getParent()
    {
        return m_parent;
    }
    
    
    //-------------------------------------------------------------------------
    public int getCandidateThreshold()
    {
        return m_candidateThreshold;
    }

    
    //-------------------------------------------------------------------------
    public int getOnTargetThreshold()
    {
        return m_onTargetThreshold;
    }


    //-------------------------------------------------------------------------
    public Language getLanguage()
    {
        return m_language;
    }

    
    //-------------------------------------------------------------------------
    public InternalExpression getExpression()
    {
        return m_expression;
    }
    

    //-------------------------------------------------------------------------
    public Collection<CategoryImpl> getSubcategories()
    {
       // Returns the live collection, so callers see later additions and can change it directly.
       return m_categories; 
    }

    
    //-------------------------------------------------------------------------
    public Category setDescription (String description)
    {
        checkNotImmutable();
        m_description = description;
        return this;
    }
    

    //-------------------------------------------------------------------------
    public String getDescription()
    {
        return m_description;
    }

    
    //-------------------------------------------------------------------------
    public boolean hasMultipleParents()
    {
        return m_hasMultipleParents;
    }

    
    //-------------------------------------------------------------------------
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitCategory(this, arg);
    }

    
    //-------------------------------------------------------------------------
    public String toString()
    {
        // Prints name/candidate/onTarget followed by the index text, for example "Sports/40/70
        // index=3".
        return m_name 
               + "/" + m_candidateThreshold 
               + "/" + m_onTargetThreshold 
               + " " + getCategoryIndexString();
    }
    
    
    //-------------------------------------------------------------------------
    Category changeCategory(Expression expression, int candidateThreshold, 
        int onTargetThreshold)
    {
        // Unlike setExpression, this overwrites any existing expression and skips the in-tree
        // check; it then marks the new expression as added and replaces both thresholds.
        checkNotImmutable();
        m_expression = (InternalExpression)expression;
        m_expression.setAddedToTree();
        m_candidateThreshold = candidateThreshold;
        m_onTargetThreshold = onTargetThreshold;
        return this;
    }

    
    //-------------------------------------------------------------------------
    private void setParent(CategoryImpl parent)
    {
        checkNotImmutable();
        // The parent may be set only once; addSubCategory calls this only when the subcategory has
        // no parent yet.
        assert m_parent == null : "Category parent set twice";
        m_parent = parent;
    }
}
