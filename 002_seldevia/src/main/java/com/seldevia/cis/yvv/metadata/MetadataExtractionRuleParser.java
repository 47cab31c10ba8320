package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;
import java.io.InputStream;

/**
 * This interface is designed to define how metadata extraction rules are to be parsed.
 */
public interface MetadataExtractionRuleParser
{
    /**
     * Parse the metadata extraction rule.
     *
     * @param stream metadata extraction rule to be parsed
     * @param name Name associated to this metadata extraction rule.
     * @return parsed metadata extraction rule
     * @throws IOException errors occurring during parsing
     * @throws ConfigurationException errors occurring during parsing
     */
    public MetadataExtractionRule parse(InputStream stream, String name)
            throws IOException, ConfigurationException;
}
