package com.seldevia.cis.yvv.internal.metadata.extracted;

import com.seldevia.cis.yvv.metadata.MetadataExtractionStatistics;

/**
 * Default implementation of MetadataExtractionStatistics. 
 * 
 *  
 */
public class MetadataExtractionStatisticsImpl
	implements MetadataExtractionStatistics
{

	/**
	 * The total time elapsed in nanoseconds for metadata extraction. 
	 */
	private final long m_metadataExtractionTime;


	/**
	 * Creates a new MetadataExtractionStatisticsImpl
	 * @param metadataExtractionTime the elapsed time metadata extraction in nanoseconds.
	 */
	public MetadataExtractionStatisticsImpl(final long metadataExtractionTime)
	{
		m_metadataExtractionTime = metadataExtractionTime;
	}


	@Override
	public long getMetadataExtractionTime() {
		return m_metadataExtractionTime;
	}
	
	 
}
