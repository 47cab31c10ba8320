/*
 * Condition that is true exactly when its wrapped condition is false; printing places the wrapped
 * condition on the next line, one indent deeper.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

class NegationCondition extends Condition
{
    private final Condition m_condition;
    
    NegationCondition(Condition condition)
    {
        assert condition != null;
        m_condition = condition;
    }

    @Override
    boolean isTrue(MEContext context) 
        throws MetadataExtractionException
    {
        // Evaluates the wrapped condition once; any exception it throws passes through.
        return m_condition.isTrue(context) == false;
    }

    @Override
    protected void printFields(int indent, StringBuilder printOutput)
    {
        printOutput.append('\n');
        m_condition.print(indent + 1, printOutput);
    }
}
