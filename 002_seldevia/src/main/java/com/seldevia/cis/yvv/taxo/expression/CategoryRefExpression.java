package com.seldevia.cis.yvv.taxo.expression;

import com.seldevia.cis.yvv.taxo.category.Category;

/**
 * Represents the category reference expression. This expression
 * is used for referring to one category from another. It serves to delay
 * evaluation of the referred category until all the refering categories are 
 * already defined and matched
 */
public interface CategoryRefExpression extends Expression
{
    /**
     * Returns the category whose evaluation is delayed until the referring categories are defined
     * and matched.
     */
    public Category getReferencedCategory();
    public int getWeight();    
}
