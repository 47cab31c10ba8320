package com.seldevia.cis.yvv.metadata;

/**
 * Definition of an interface describing statistics for metadata extraction process.
 */
public interface MetadataExtractionStatistics
{    
    /**
     * Returns the elapsed time to evaluate the metadata extraction rules.
     * 
     * @return extraction time
     */
    public long getMetadataExtractionTime();
}
