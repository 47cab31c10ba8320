/*
 * Base for binary expression nodes, holding two sub-expressions in the order they were passed and
 * exposing them through getSubExpression1 and getSubExpression2.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Expression;

public abstract class ExpressionTwoParamsImpl extends NodeImpl implements InternalExpression {
    protected final InternalExpression mExp1;
    protected final InternalExpression mExp2;

    ExpressionTwoParamsImpl(Expression exp1, Expression exp2, TaxoSupportData tsd) {
        super(tsd);
        final InternalExpression expint1 = (InternalExpression)exp1;
        if (expint1.isAlreadyInTree()) throw new IllegalStateException("first expression already in taxonomy tree");
        final InternalExpression expint2 = (InternalExpression)exp2;
        if (expint2.isAlreadyInTree()) throw new IllegalStateException("second expression already in taxonomy tree");
        // Both operands are checked before either is marked, so when the second is already in a
        // tree the constructor throws without marking the first.
        expint1.setAddedToTree();
        expint2.setAddedToTree();
        this.mExp1 = expint1;
        this.mExp2 = expint2;
    }
    
    public InternalExpression getSubExpression1() {
        return mExp1;
    }

    public InternalExpression getSubExpression2() {
        return mExp2;
    }
}
