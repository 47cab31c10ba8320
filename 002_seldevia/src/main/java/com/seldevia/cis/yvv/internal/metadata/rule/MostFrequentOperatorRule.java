/*
 * Runs every sub-rule on the same zone and returns the values whose exact text occurs most often
 * across all sub-results. Texts are compared case-sensitively, unlike in MERuleResultBuilder, and
 * each occurrence is kept as its own value.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MostFrequentOperatorRule extends MEOperatorRule
{
    MostFrequentOperatorRule(List<MERule> subRules)
    {
        super(subRules);
    }

    @Override
    protected MERuleResult doProcess(TextZone target, MEContext context) 
        throws MetadataExtractionException
    {
        int bestCount = 0;
        String bestValue = null;
        Map<String, ResultValue> map = new HashMap<String, ResultValue>();
        for (MERule rule : getSubRules())
        {
            final MERuleResult result = rule.process(target, context);
            if (result == MERuleResult.NULL)
                continue;
            
            final Collection<ExtractedMetadataValue> metads = result.getValues();
            for (ExtractedMetadataValue metad : metads)
            {
                String value = metad.getValue();
                ResultValue rv = map.get(value);
                if (rv == null)
                {
                    rv = new ResultValue();
                    map.put(value, rv);
                }
                rv.m_count++;
                rv.m_values.add(metad);
                // Strictly greater, so on a tie the text that reached the count first wins:
                // sub-results ["A","B"], ["B"], ["A"] give A=1 (best), B=1, B=2 (best), A=2, so B
                // wins with two values.
                if (rv.m_count > bestCount)
                {
                    bestCount = rv.m_count;
                    bestValue = value;
                }
            }
        }
        
        // Every sub-rule returned NULL.
        if (bestValue == null)
            return MERuleResult.NULL;
        
        final ResultValue bestRv = map.get(bestValue);
        return new MERuleResult(bestRv.m_values);
    }

    /**
     * Number of times one text was seen, and the values that carried it in arrival order.
     */
    private static class ResultValue
    {
        private int m_count;
        private final List<ExtractedMetadataValue> m_values = new ArrayList<ExtractedMetadataValue>();
    }
}
