package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the logical NOT expression.
 */
public interface NotExpression extends OneOperandExpression
{
}
