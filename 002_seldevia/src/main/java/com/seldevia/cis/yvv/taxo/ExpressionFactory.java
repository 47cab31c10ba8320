package com.seldevia.cis.yvv.taxo;

/**
 * Builds expression trees bottom-up. Leaves come from constants, communities and category
 * references, and are joined by binary AND, OR and SUM or by unary NOT. Longer chains are made by
 * nesting, e.g. a AND b AND c as AND(AND(a, b), c).
 */
public interface ExpressionFactory
{
    /**
     * Creates OR expression of the two operands.
     *
     * @param left      left operand
     * @param right     right operand
     * @return          new expression object
     */
    Expression createOrExpression(Expression left, Expression right);


    /**
     * Creates AND expression of the two operands.
     *
     * @param left      left operand
     * @param right     right operand
     * @return          new expression object
     */
    Expression createAndExpression(Expression left, Expression right);


    /**
     * Creates SUM expression of the two operands.
     *
     * @param left      left operand
     * @param right     right operand
     * @return          new expression object
     */
    Expression createSumExpression(Expression left, Expression right);

    /**
     * Creates NOT expression of the single operand.
     * 
     * @param operand operand
     * @return new expression object
     */
    Expression createNotExpression(Expression operand);

    /**
     * Creates constant expression
     *
     * @param value value to return
     * @return      new expression object
     */
    Expression createConstantExpression(boolean value);

    /**
     * Creates community expression.
     *
     * @param community   community
     * @return            new expression object
     */
    Expression createCommunityExpression(Community community);

    /**
     * Creates close category reference expression.
     * @param type     reference type
     * @param level    reference level
     * @return         new expression object
     */
    Expression createCloseCategoryRefExpression(Expression.CloseCatRefType type, int level);

    /**
     * Creates category reference expression for a specific category.
     *
     * @param category      category
     * @param level         reference level
     * @return              new expression object
     */
    Expression createCategoryRefExpression(Category category, int level);
}
