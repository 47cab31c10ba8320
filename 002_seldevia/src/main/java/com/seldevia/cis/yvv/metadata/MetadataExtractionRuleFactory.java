package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.internal.metadata.rule.MEMainRule;
import com.seldevia.cis.yvv.internal.metadata.rule.MERuleParser;

/**
 * This factory provides methods to create metadata extraction rules programmatically.
 */
public class MetadataExtractionRuleFactory
{
    /**
     * Creates a new compound <code>MetadataExtractionRule</code>.
     * The compound rule is the aggregation of several <code>MetadataExtractionRule</code>.
     *
     * @param rules array of rules to chain
     * @return the compound metadata extraction rule
     */
    public static MetadataExtractionRule createCompoundRule(MetadataExtractionRule[] rules)
    {
        // A single rule is returned as it is, not wrapped in a compound rule.
        if (rules.length == 1)
        {
            return rules[0];
        }

        // Create main rule and aggregate rules
        MEMainRule[] array = new MEMainRule[rules.length];
        // Every element must actually be an MEMainRule, otherwise arraycopy throws
        // ArrayStoreException. An empty array is passed on as an empty array.
        System.arraycopy(rules, 0, array, 0, rules.length);
        return new MEMainRule(array);
    }

    /**
     * Create a metadata extraction rule parser.
     *
     * @return a metadata extraction rule parser
     */
    public static MetadataExtractionRuleParser createParser()
    {
        return new MERuleParser();
    }
}
