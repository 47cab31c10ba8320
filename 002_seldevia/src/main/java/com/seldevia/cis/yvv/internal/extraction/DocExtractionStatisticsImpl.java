/*
 * Mutable statistics for one extraction: the extractor name is fixed at construction, and the text
 * extraction time stays 0 until setTextExtractionTime stores a value.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.yvv.extraction.DocExtractionStatistics;

class DocExtractionStatisticsImpl implements DocExtractionStatistics {

	private final String m_extractorName;

	private long m_textExtractionTime;

	DocExtractionStatisticsImpl(String extractorName) {
		m_textExtractionTime = 0L;
		m_extractorName = extractorName;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionStatistics#getExtractorName()
	 */
	public String getExtractorName() {
		return m_extractorName;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionStatistics#getTextExtractionTime()
	 */
	public long getTextExtractionTime() {
		return m_textExtractionTime;
	}

	/**
	 * Overwrites the time rather than adding to it, so only the last value set is reported.
	 */
	public void setTextExtractionTime(long time) {
		m_textExtractionTime = time;
	}

}
