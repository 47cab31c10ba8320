package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the expression with one _regular_ operand.
 * 
 */
public interface OneOperandExpression extends Expression
{

    /**
     * Returns the single operand, for example the negated expression of a NotExpression.
     */
    public Expression getOperand();

}
