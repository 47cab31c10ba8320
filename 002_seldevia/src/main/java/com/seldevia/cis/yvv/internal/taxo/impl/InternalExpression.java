package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.yvv.taxo.expression.Expression;

/**
 * An internal object representing an expression.
 * <p>
 * This interface defines the type of all operands of a Category Expression
 * Taxonomy Node. Every implementation of any derived interface of the Expression
 * public interface must also implement the InternalExpression public interface
 */
public interface InternalExpression extends Expression, InternalNode {
}
