package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractorImpl;
import com.seldevia.cis.yvv.internal.metadata.rule.MEMainRule;

/**
 * Factory to create instances of <code>MetadataExtractor</code> instances.
 *
 * @see com.seldevia.cis.yvv.metadata.MetadataExtractor
 * @see com.seldevia.cis.yvv.metadata.MetadataExtractionRule
 */
public class MetadataExtractorFactory
{
    ///// Internal /////

    /* For internal use only. */
    /*package*/ MetadataExtractorFactory(MetadataExtractionRule rule)
    {
        // Checked only when assertions are enabled. A rule that is not an MEMainRule fails the
        // cast with ClassCastException.
        assert rule != null;
        m_rule = (MEMainRule) rule;
    }

    ///// Implementation /////

    /** Rule that drives all the metadata extraction. */
    private final MEMainRule m_rule;

    ///// APIs /////

    /**
     * Create a new <code>MetadataExtractor</code> instance.
     *
     * @param trackRules to track the matching/executed rules
     * @return the metadata extractor instance
     */
    public MetadataExtractor create(boolean trackRules)
    {
        // Each call builds a new extractor over the same shared rule.
        return new MetadataExtractorImpl(m_rule, trackRules);
    }
}
