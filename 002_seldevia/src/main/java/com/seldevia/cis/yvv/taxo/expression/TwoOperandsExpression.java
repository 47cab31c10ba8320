package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents two-operands expression. That expression specifies the relation between two
 * expressions
 */
public interface TwoOperandsExpression extends Expression
{
    /**
     * The subtypes AND, OR and SUM each combine these two operands.
     */
    public Expression getOperand1();
    public Expression getOperand2();     
}
