/*
 * Base for rules that combine several sub-rules; it keeps them in a read-only view and prints each
 * one on its own line, indented one level deeper than the operator itself.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import java.util.Collections;
import java.util.List;

/**
 * Base abstract class for operator rules. An operator rule is composed of
 * a list of sub rules.
 */
abstract class MEOperatorRule extends MERule
{
    private final List<MERule> m_subRules;
    
    protected MEOperatorRule(List<MERule> subRules)
    {
        assert checkRules(subRules);
        // The view blocks changes made through getSubRules, but it wraps the caller's list rather
        // than a copy of it.
        m_subRules = Collections.unmodifiableList(subRules);
    }
    
    protected List<MERule> getSubRules()
    {
        return m_subRules;
    }
    
    private static boolean checkRules(List<MERule> rules)
    {
        assert rules != null;
        for (MERule rule : rules)
            assert rule != null;
        return true;
    }

    @Override
    protected void printFields(int indent, StringBuilder printOutput)
    {
        final int subRuleIndent = indent + 1;
        for (MERule subRule : m_subRules)
        {
            printOutput.append('\n');
            subRule.print(subRuleIndent, printOutput);
        }
    }
}
