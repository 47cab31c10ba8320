/*
 * Leaf expression holding a fixed boolean, read through isTrue; it wraps no sub-node, so nothing
 * is checked or marked as in the tree.
 */
package com.seldevia.cis.yvv.internal.taxo.impl;

public class ExpressionConstantImpl extends NodeImpl implements InternalExpression {
    private final boolean m_value;

    ExpressionConstantImpl(boolean value, TaxoSupportData tsd) {
        super(tsd);
        m_value = value;
    }

    public boolean isTrue() {
        return m_value;
    }
    
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionConstant(this, arg);
    }
}
