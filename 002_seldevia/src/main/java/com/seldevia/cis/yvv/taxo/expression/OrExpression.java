package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the logical OR expression. This expression matches if either
 * of its operands is matching
 */
public interface OrExpression extends TwoOperandsExpression
{

}
