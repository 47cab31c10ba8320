package com.seldevia.cis.yvv.taxo.expression;

/**
 * Represents boolean constant expression. That expression indicates whether
 * match should always happen or not. It is used mostly during parsing to 
 * handle some special cases and do not participate in document processing.
 * So documents will never be "matched" to a category with this expression.
 */
public interface BooleanConstantExpression extends Expression
{
    /**
     * Returns the constant value; this expression is used only during parsing and never matches a
     * document.
     */
    public boolean isTrue();     
}
