package com.seldevia.cis.yvv.taxo.expression;

import com.seldevia.cis.yvv.taxo.category.Category;

/**
 * A factory, that allows to create expressions and add relations in between them in a fluent style.
 */
public interface ExpressionFactory
{

    /**
     * Creates logical OR expression, that relates two expressions
     */
    public OrExpression createOrExpression(Expression operand1, Expression operand2);

    /**
     * Creates logical AND expression, that relates two expressions
     */
    public AndExpression createAndExpression(Expression operand1, Expression operand2);

    /**
     * Creates logical SUM expression, that relates two expressions
     */
    public SumExpression createSumExpression(Expression operand1, Expression operand2);

    /**
     * Creates logical NOT expression, that acts on provided operand
     */
    public NotExpression createNotExpression(Expression operand);

    /**
     * Constant expressions are used only during parsing and never match a document.
     */
    public BooleanConstantExpression createBooleanConstantExpression(boolean value);

    /**
     * A close reference names no target category; the type selects the parent or the children of
     * the matched category.
     */
    public CloseCategoryRefExpression
            createCloseCategoryRefExpression(CloseCategoryRefExpression.CloseCatRefType type, int weight);

    /**
     * Refers to another category, whose evaluation is delayed until the referring categories are
     * matched.
     */
    public CategoryRefExpression createCategoryRefExpression(Category category, int weight);

    public Community createCommunity();

}
