package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.Category;

/**
 * An Expression node signaling a reference to another category.
 */
public class ExpressionCategoryRefImpl extends NodeImpl implements InternalExpression {
    /**
     * The referenced category is not marked as added to the tree here, so several nodes may
     * reference it.
     */
    private final CategoryImpl m_referencedCategory;
    private final int m_weight;

    /**
     * The constructor
     * @param referencedCategory
     * @param weight
     * @param tsd taxonomy support data
     */
    ExpressionCategoryRefImpl(Category referencedCategory, int weight, TaxoSupportData tsd) {
        super(tsd);
        // Other Category implementations fail here with ClassCastException. toString needs a
        // non-null category.
        m_referencedCategory = (CategoryImpl)referencedCategory;
        m_weight = weight;
    }

    /**
     * Return the referenced category
     * @return The referenced category
     */
    public CategoryImpl getReferencedCategory() {
        return m_referencedCategory;
    }

    /**
     * Return the weight to give to the sub-tree
     * @return The weight to give to the sub-tree
     */
    public int getWeight() {
        return m_weight;
    }
    
    public Object accept(TaxoTreeVisitor t, Object arg) throws VisitorException {
        return t.visitExpressionCategoryRef(this, arg);
    }

    @Override
    public String toString() {
        return "references " + m_referencedCategory.getName();
    }
}
