/*
 * Represents a logical AND node of a taxonomy expression tree; the superclass keeps the two
 * operands and the support data, and this class adds only visitor dispatch and its label.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.TaxoTreeVisitor;
import com.seldevia.cis.yvv.taxo.VisitorException;
import com.seldevia.cis.yvv.taxo.expression.AndExpression;
import com.seldevia.cis.yvv.taxo.expression.Expression;

public class AndExpressionImpl extends TwoOperandsExpressionImpl implements AndExpression
{
    AndExpressionImpl(Expression operand1, Expression operand2, TaxoSupportData tsd)
    {
        super(operand1, operand2, tsd);
    }
    
    
    public <T, A> T accept(TaxoTreeVisitor<A, T> t, A arg) throws VisitorException
    {
        return t.visitAndExpression(this, arg);
    }
    
    
    public String toString()
    {
        // Prints only the operator and not the operands, so a nested expression shows here as just
        // "AND".
        return "AND"; 
    }
}
