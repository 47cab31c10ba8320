/*
 * A leaf expression holding a fixed true or false value; visitors receive it through
 * visitBooleanConstantExpression and read the value with isTrue, and nothing can change it after
 * construction.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.BooleanConstantExpression;

/**
 * This class implements a boolean constant expression
 */
public class BooleanConstantExpressionImpl extends NodeImpl 
    implements BooleanConstantExpression, InternalExpression
{

    /** The expression constant value */
    private final boolean m_value;


    //-------------------------------------------------------------------------
    BooleanConstantExpressionImpl(boolean value, TaxoSupportData tsd)
    {
        // The constructor is package-private, so only code in this package creates constants, and
        // the support data is handed up to NodeImpl.
        super(tsd);
        m_value = value;
    }


    //-------------------------------------------------------------------------
    public boolean isTrue()
    {
        return m_value;
    }


    //-------------------------------------------------------------------------
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitBooleanConstantExpression(this, arg);
    }


    //-------------------------------------------------------------------------
    public String toString()
    {
        // Yields "true" or "false".
        return Boolean.toString(m_value);
    }
}
