/*
 * A leaf expression holding a CloseCatRefType value and an integer weight, both fixed at
 * construction; visitors read them through visitCloseCategoryRefExpression.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;

public class CloseCategoryRefExpressionImpl extends NodeImpl
    implements CloseCategoryRefExpression, InternalExpression
{

    private final CloseCategoryRefExpression.CloseCatRefType m_type;
    
    private final int m_weight;
    

    //-------------------------------------------------------------------------
    CloseCategoryRefExpressionImpl(CloseCatRefType type, int weight,
                                   TaxoSupportData tsd)
    {
        // The type and weight are stored as given, with no null or range checks.
        super(tsd);
        
        m_type = type;
        m_weight = weight;
    }
    
    
    //-------------------------------------------------------------------------
    public CloseCatRefType getType()
    {
        return m_type;
    }

    
    //-------------------------------------------------------------------------
    public int getWeight()
    {
        return m_weight;
    }


    //-------------------------------------------------------------------------
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitCloseCategoryRefExpression(this, arg);
    }

    
    //-------------------------------------------------------------------------
    public String toString()
    {
        // Prints the type's own string after "references"; a null type makes this throw
        // NullPointerException.
        return "references " + m_type.toString();
    }
        
}
