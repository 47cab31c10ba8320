package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Expression;

/**
 * An Expression node signaling a weighted reference to any category
 * of a certain category type.
 * 
 */
public class ExpressionCloseCategoryRefImpl extends NodeImpl implements InternalExpression {
    /**
     * Type and weight are stored unchecked; any int weight, including zero or negative, is
     * accepted.
     */
    private final Expression.CloseCatRefType m_type;
    private final int m_weight;

    /**
     * The constructor
     * @param type
     * @param weight
     * @param tsd taxonomy support data
     */
    ExpressionCloseCategoryRefImpl(Expression.CloseCatRefType type, int weight, TaxoSupportData tsd) {
        super(tsd);
        m_type = type;
        m_weight = weight;
    }

    /**
     * Return the referenced category type
     * @return The referenced category type
     */
    public Expression.CloseCatRefType getType() {
        return m_type;
    }

    /**
     * Return the weight to give to the sub-trees
     * @return The weight to give to the sub-trees
     */
    public int getWeight() {
        return m_weight;
    }
    
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionCloseCategoryRef(this, arg);
    }
    
    @Override
    public String toString() {
        // Requires a non-null type.
        return "references " + m_type.toString();
    }
    
}
