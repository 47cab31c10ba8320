/*
 * Holds an expression's classification score as immutable details tagged for Expression nodes. Any
 * int is accepted, including zero or negative values.
 */
package com.seldevia.cis.yvv.internal.classification.details;

import com.seldevia.cis.yvv.classification.details.ExpressionClassificationDetails;
import com.seldevia.cis.yvv.taxo.expression.Expression;

/** Implements {@link ExpressionClassificationDetails} as well as {@link InternalClassificationDetails}. */
public class ExpressionClassificationDetailsImpl
        implements ExpressionClassificationDetails, InternalClassificationDetails<Expression>
{
    private final int m_score;

    public ExpressionClassificationDetailsImpl(int score)
    {
        m_score = score;
    }

    public int getScore()
    {
        return m_score;
    }

    public String toString()
    {
        // For example, a score of 42 is rendered as score=42.
        return "score=" + m_score;
    }
}
