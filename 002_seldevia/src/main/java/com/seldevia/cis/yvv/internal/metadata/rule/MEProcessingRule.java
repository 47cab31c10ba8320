/*
 * Base for rules that hold at most one sub-rule, which may be null; MatchRule checks hasSubRule
 * before calling it, and printing adds the sub-rule one indent level deeper only when it is
 * present.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

abstract class MEProcessingRule extends MERule
{
    private final MERule m_subRule;
    
    protected MEProcessingRule(MERule subRule)
    {
        m_subRule = subRule;
    }
    
    protected boolean hasSubRule()
    {
        return m_subRule != null;
    }
    
    protected MERule getSubRule()
    {
        return m_subRule;
    }

    @Override
    protected void printFields(int indent, StringBuilder printOutput)
    {
        if (m_subRule != null)
        {
            printOutput.append('\n');
            m_subRule.print(indent + 1, printOutput);
        }
    }
}
