package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;

/**
 * The highest abstraction with a chance to cover all documents that might be
 * relevant for processing.
 */
public interface DocHandle {
	/**
	 * Represents an unknown initial last-modified date
	 */
	public static final long UNKNOWN_INITIAL_MODIFIED_DATE = -1;

	public ContentId getId();

	public void refresh(ContentSession session, ContentFactory factory) throws ContentException;

	public String getName() throws ContentException;

	public String getDocsetName();

	public DocInfo getDocInfo() throws ContentException;

	/**
	 * Can be compared with getInitialLastModified. A value of -1 there means no start value was
	 * recorded.
	 */
	public long getLastModified() throws ContentException;

	/**
	 * Returns the <code>lastModified</code> time recorded when processing
	 * started.
	 */
	public long getInitialLastModified() throws ContentException;

	/**
	 * The reader hands out one reused buffer, so content taken from it must be used before the
	 * reader serves another document.
	 */
	public DocExtractor getDocExtractor(ContentSession session, DocContentReader docContentReader, ContentFactory factory)
			throws ContentException;

	public boolean isProcessable() throws ContentException;

	public boolean isCheckedOut() throws ContentException;

	public DocsetConfiguration getDocsetConfiguration();
}
