package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.status.ResultStatus;

import java.util.Collection;

/**
 * Definition of an interface describing metadata extraction result.
 * The text extraction result contains
 * extracted metadata (name, values, index in doc) 
 * and status, i.e. possible warnings/errors.
 */
public interface MetadataExtractionResult extends ResultStatus
{
    /**
     * Return extracted metadata.
     * <p>
     * Note that the behavior is undefined if several metadata have the same name. 
     * No reliance must be made on a specific behavior. 
     *
     * @return extracted metadata
     */
    public Collection<ExtractedMetadata> getExtractedMetadata();

    /**
     * Returned statistics on metadata extraction process.
     *
     * @return statistics
     */
    public MetadataExtractionStatistics getStats();
}
