package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.metadata.MetadataExtractionStatistics;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.util.Collection;

/**
 * Implementation of MetadataExtractionResult.
 * <p>
 * This class is immutable if the ExtractedMetadata elements are
 * immutable (= their values are not modified during the lifetime of this
 * instance) and if the supplied Collection is itself immutable.
 * 
 *  
 * 
 * 
 *
 * @see ExtractedMetadata
 */    
public class MetadataExtractionResultImpl  
    extends AbstractResultStatus
    implements MetadataExtractionResult {

    /**
     * The statistics of this result, not null
     */
    private final MetadataExtractionStatistics m_stats;

    private final Collection<ExtractedMetadata> m_extractedMetadata;


    /**
     * Creates a new MetadataExtractionResult
     * @param docInfo the document info, may be null
     * @param status the processing status, not null
     * @param metadata the extracted metadata, typically not null
     * @param stats the MetadataExtractionStatistics, not null

     */
    public MetadataExtractionResultImpl(final String docInfo, final ProcessingStatus status,
                                      final Collection<ExtractedMetadata> metadata,
                                      final MetadataExtractionStatistics stats) {

        super(docInfo, status);
        assert (stats!=null);
        
        m_stats = stats;
        m_extractedMetadata = metadata;       
    	
    }


    /**
     * Returns the metadata values.
     * 
     * @return the metadata values extracted for the document,
     *     as supplied at construction
     */
    @Override
    public Collection<ExtractedMetadata> getExtractedMetadata() 
    {
        return m_extractedMetadata;
    }


    /**
     * Returns some statistics from this analysis result. 
     *
     * @return an MetadataExtractionStatistics. Never null.
     */
    @Override
    public MetadataExtractionStatistics getStats()
    {    	
        return m_stats;
    }


    /**
     * Returns a String representation of the statistics
     * @return a String representation of the statistics
     */
    @Override
    public String getStatsSummary() {
    	
    	return new StringBuilder()
    		.append("Statistics (ns) for document [").append(getDocInfo()).append("]")
    		.append(", metadata extraction=").append(m_stats.getMetadataExtractionTime())
    		.toString();    	
    }

}
