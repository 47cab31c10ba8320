package com.seldevia.cis.yvv.metadata;

/**
 * Definition of an interface describing metadata extraction rules.
 * @see com.seldevia.cis.yvv.metadata.MetadataExtractionRuleParser
 * @see com.seldevia.cis.yvv.metadata.MetadataExtractor
 */
public interface MetadataExtractionRule
{
}
