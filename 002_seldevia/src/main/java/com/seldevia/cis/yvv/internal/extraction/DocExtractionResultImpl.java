/*
 * Holds the outcome of extracting one document: the text buffer, extracted properties, statistics
 * and processing status. The four text and property getters check two things in order. After
 * setStale they throw IllegalStateException. On an error status they return an empty value (empty
 * map, "", null or 0) instead of the stored data. getStats and getStatsSummary make neither check.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.yvv.extraction.DocExtractionResult;
import com.seldevia.cis.yvv.extraction.DocExtractionStatistics;
import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.nio.CharBuffer;
import java.util.Collections;
import java.util.Map;

/**
 * Implementation of DocExtractionResult
 */
public class DocExtractionResultImpl extends AbstractResultStatus implements DocExtractionResult {

	private final CharBuffer m_extractedText;

	private final Map<String, String> m_extractedProperties;

	private final DocExtractionStatistics m_stats;

	/**
	 * Starts false; once setStale sets it, nothing clears it, and the text and property getters
	 * throw from then on.
	 */
	private boolean m_stale;

	/**
	 * Stores the given references as they are, without copying.
	 */
	DocExtractionResultImpl(
			final String docInfo,
			final ProcessingStatus status,
			final CharBuffer extractedText,
			final Map<String,String> extractedProperties,
			final DocExtractionStatistics stats) {
		super(docInfo, status);
		m_extractedText = extractedText;
		m_extractedProperties = extractedProperties;
		m_stats = stats;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getExtractedProperties()
	 */
	public Map<String,String> getExtractedProperties() {
		if (m_stale) throw new IllegalStateException("doc analyser processed next document");
		// On error, an immutable empty map comes back instead of the stored map.
		return getStatus().getStatus().isError() ?
				Collections.<String,String>emptyMap() : m_extractedProperties;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getExtractedText()
	 */
	public String getExtractedText() {
		if (m_stale) throw new IllegalStateException("doc analyser processed next document");
		return getStatus().getStatus().isError() ? "" : m_extractedText.toString();
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getExtractedTextCharBuffer()
	 */
	public CharBuffer getExtractedTextCharBuffer() {
		if (m_stale) throw new IllegalStateException("doc analyser processed next document");
		// Unlike getExtractedText, an error gives null here, so callers of this getter must handle
		// null.
		return getStatus().getStatus().isError() ? null : m_extractedText;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getExtractedTextLength()
	 */
	public int getExtractedTextLength() {
		if (m_stale) throw new IllegalStateException("doc analyser processed next document");
		// CharBuffer.length counts the chars between position and limit, not the whole capacity.
		return getStatus().getStatus().isError() ? 0 : m_extractedText.length();
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getStats()
	 */
	public DocExtractionStatistics getStats() {
		return m_stats;
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.yvv.extraction.DocExtractionResult#getStatsSummary()
	 */
	public String getStatsSummary() {
		// Gives for example "Statistics (ns) for document [a.doc], extractor=x, extraction=1200";
		// the time is whatever was last set on the statistics.
		return new StringBuilder().append("Statistics (ns) for document [").append(getDocInfo()).append("]")
				.append(", extractor=").append(m_stats.getExtractorName())
				.append(", extraction=").append(m_stats.getTextExtractionTime())
				.toString();
	}

	public void setStale() {
		m_stale = true;
	}
}
