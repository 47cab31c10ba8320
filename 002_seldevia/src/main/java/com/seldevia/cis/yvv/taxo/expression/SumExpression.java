package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the logical SUM expression. This expression summarizes the
 * scores of both operands
 */
public interface SumExpression extends TwoOperandsExpression
{

}
