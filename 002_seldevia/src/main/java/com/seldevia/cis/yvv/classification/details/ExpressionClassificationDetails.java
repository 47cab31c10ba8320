package com.seldevia.cis.yvv.classification.details;

/**
 * Represents details about the classification score of an expression.
 */
public interface ExpressionClassificationDetails
{
    /**
     * Get the details score associated to an expression
     * @return a score
     */
    int getScore();
}
