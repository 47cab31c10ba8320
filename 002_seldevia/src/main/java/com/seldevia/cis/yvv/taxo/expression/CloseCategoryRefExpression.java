package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the close categories reference expression. This
 * expression is used to refer to the categories, that are close to
 * the currently matched one. These categories may be categories
 * in the same tree branch (like parents and sons) or in the same
 * tree (sibling entities), but in all these cases one category
 * has the unique "institution number", that allows to match a category
 * by its number to this expression
 */
public interface CloseCategoryRefExpression extends Expression
{
    /**
     * Type of reference to the close category used in that expression
     */
    public enum CloseCatRefType
    {
        PARENT,         ///< reference to parent category
        OR_CHILDREN,    ///< reference to children (true if ANY child matches)
        AND_CHILDREN    ///< reference to children (false if ANY child does not match)       
    }
    
    /**
     * Selects the parent or the children and, for children, whether any or all of them must match.
     */
    public CloseCatRefType getType();
    /**
     * Returns the weight given through ExpressionFactory.createCloseCategoryRefExpression.
     */
    public int getWeight();
}
