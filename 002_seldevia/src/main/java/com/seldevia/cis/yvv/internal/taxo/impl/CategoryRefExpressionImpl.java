/*
 * A leaf expression that points to another category with an integer weight; both are fixed at
 * construction, and visitors read them through visitCategoryRefExpression.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.CategoryRefExpression;

/**
 * This class implements a weighted reference to another category
 */
public class CategoryRefExpressionImpl extends NodeImpl
    implements CategoryRefExpression, InternalExpression
{

    private final CategoryImpl m_referencedCategory;
    
    private final int m_weight;
    

    //-------------------------------------------------------------------------
    CategoryRefExpressionImpl(Category referencedCategory, int weight,
                              TaxoSupportData tsd)
    {
        super(tsd);
        
        // The cast means the referenced category must be this package's CategoryImpl; any other
        // Category implementation throws ClassCastException here.
        m_referencedCategory = (CategoryImpl)referencedCategory;
        // The weight is stored as given, with no range check.
        m_weight = weight;
    }
    
    
    //-------------------------------------------------------------------------
    public CategoryImpl getReferencedCategory()
    {
        return m_referencedCategory;
    }

    
    //-------------------------------------------------------------------------
    public int getWeight()
    {
        return m_weight;
    }


    //-------------------------------------------------------------------------
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitCategoryRefExpression(this, arg);
    }

    
    //-------------------------------------------------------------------------
    public String toString()
    {
        // Shows only the referenced category's name, for example "references Football"; a null
        // reference makes this throw NullPointerException.
        return "references " + m_referencedCategory.getName();
    }
        
}
