/*
 * Binary SUM expression node; its two operands live in the superclass, and accept dispatches to
 * the visitor's sum method.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Expression;

public class ExpressionSumImpl extends ExpressionTwoParamsImpl {

    ExpressionSumImpl(Expression exp1, Expression exp2, TaxoSupportData tsd) {
        super(exp1, exp2, tsd);
    }
    
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionSum(this, arg);
    }
}
