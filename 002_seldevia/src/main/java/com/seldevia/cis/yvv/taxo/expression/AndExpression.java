package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents the logical AND expression. This expression is considered as matching
 * if and only if both of its operands are matching
 */
public interface AndExpression extends TwoOperandsExpression
{
      
}
