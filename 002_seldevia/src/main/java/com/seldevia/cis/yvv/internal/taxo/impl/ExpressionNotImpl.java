/*
 * Negation node over one sub-expression that dispatches to the visitor's NOT method; visiting the
 * operand is left to the visitor.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Expression;

public class ExpressionNotImpl extends NodeImpl implements InternalExpression {
    protected final InternalExpression mExp;

    ExpressionNotImpl(Expression exp, TaxoSupportData tsd) {
        super(tsd);
        final InternalExpression expint = (InternalExpression)exp;
        // An operand already in a tree is rejected before it is marked, so attaching the same
        // expression a second time fails.
        if (expint.isAlreadyInTree()) throw new IllegalStateException("expression already in taxonomy tree");
        expint.setAddedToTree();
        this.mExp = expint;
    }
    
    public InternalExpression getSubExpression() {
        return mExp;
    }

    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionNot(this, arg);
    }
}
