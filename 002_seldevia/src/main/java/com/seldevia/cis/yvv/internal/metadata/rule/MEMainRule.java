/*
 * Top-level rule that runs an ordered list of sub-rules over one text buffer. process wraps the
 * buffer's range from position to limit in a TextZone and creates one MEContext. It then calls
 * each sub-rule in list order against that same zone and context, ignoring the results they
 * return.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRule;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

public class MEMainRule implements MetadataExtractionRule
{
    private final List<MERule> m_subRules;
    
    MEMainRule(List<MERule> subRules)
    {
        assert checkSubRules(subRules);
        m_subRules = subRules;
    }

    /**
     * Concatenates the sub-rule lists of the given main rules in array order, so merging [A,B] and
     * [C] gives [A,B,C].
     */
    public MEMainRule(MEMainRule[] rules)
    {
        m_subRules = new ArrayList<MERule>();
        for (MEMainRule rule : rules)
        {
            m_subRules.addAll(rule.m_subRules);
        }
        assert checkSubRules(m_subRules);        
    }

    public void process(CharBuffer textBuffer, DocMetadataSet docMetadataSet,
            boolean trackRules)
        throws MetadataExtractionException
    {
        TextZone target = new TextZone(textBuffer, textBuffer.position(), textBuffer.limit());
        MEContext context = new MEContext(docMetadataSet, trackRules); 
        for (MERule subRule : m_subRules)
        {
            subRule.process(target, context);
        }
    }

    @Override
    public String toString()
    {
        StringBuilder meRulesBuilder = new StringBuilder();
        int meRuleCount = m_subRules.size();
        if (meRuleCount == 0)
        {
            meRulesBuilder.append("no rule");
        }
        else
        {
            for (MERule subRule : m_subRules)
            {
                // Puts a newline before every rule but the first.
                if (meRulesBuilder.length() != 0)
                {
                    meRulesBuilder.append('\n');
                }
                meRulesBuilder.append(subRule.toString());
            }
        }
        return meRulesBuilder.toString();
    }

    /**
     * Returns true so it can sit inside an assert; its checks run only when assertions are
     * enabled.
     */
    private static boolean checkSubRules(List<MERule> subRules)
    {
        assert subRules != null;
        for (MERule subRule : subRules)
            assert subRule != null;
        return true;
    }
}
