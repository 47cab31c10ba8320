/*
 * Models one synthetic document of a mockup docset, identified only by its docset index and its
 * position in that docset. The id, the name and the doc info are all built from these two numbers,
 * and the id is wrapped in a MockupContentId together with the owning docset execution.
 * getDocExtractor feeds a fixed in-memory text through the caller's reader into a buffer
 * extractor, turning read failures into ContentException. The other methods return fixed answers.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocContentReader;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Mockup implementation of a document handle
 */
public class MockupDocHandle implements DocHandle {

	public MockupDocHandle(int docsetIndex, int docIndex,
			DocSetExecution docSet, DocsetConfiguration configuration) {
		m_docSetIndex = docsetIndex;
		m_docIndex = docIndex;
		m_docSet = docSet;
		m_configuration = configuration;

		// For docset 2 and document 5 the id is "2_5"; MockupContentId equality uses only this
		// string, so equal indices give equal ids.
		m_id = m_docSetIndex + "_" + docIndex;
	}

	/**
	 * @see DocHandle#getName()
	 */
	public String getName() {
		return m_docSetIndex + "/" + m_docIndex;
	}

	/**
	 * @see DocHandle#refresh(ContentSession, ContentFactory)
	 */
	public void refresh(ContentSession connection, ContentFactory factory) {
	}

	/**
	 * see {@link DocHandle#getId()}
	 */
	public ContentId getId() {
		// A new id object is built on every call, so callers must compare ids with equals rather
		// than by reference.
		return new MockupContentId(m_id, m_docSet);
	}

	public String getDocsetName() {
		return "docset_" + m_docSetIndex;
	}

	public DocInfo getDocInfo() {
		// With the example above, the doc info gets id "2_5" and name "2/5".
		return new DocInfo(getId().toString(), getName(), null);
	}

	public long getLastModified() {
		return -1;
	}

	public long getInitialLastModified() throws ContentException {
		return -1;
	}

	public DocExtractor getDocExtractor(ContentSession connection,
			DocContentReader reader, ContentFactory factory)
			throws ContentException {
		ByteBuffer sourceBuffer = null;
		try {
			// A fresh stream is opened on each call, so every extraction reads the same full
			// content from the start.
			sourceBuffer = reader.readStream(getContentStream());
		} catch (IOException e) {
			throw new ContentException(e);
		}
		return DocExtractorFactory.createBufferExtractor(sourceBuffer,
				"MOCKUP INPUT DATA");
	}

	public boolean isProcessable() {
		return true;
	}

	public DocsetConfiguration getDocsetConfiguration() {
		return m_configuration;
	}

	public boolean isCheckedOut() throws ContentException {
		return false;
	}

	private InputStream getContentStream() {
		// getBytes() with no argument encodes with the platform default charset.
		return new ByteArrayInputStream("This is the content of the file"
				.getBytes());
	}

	private final String m_id;
	private final int m_docSetIndex;
	private final int m_docIndex;
	private final DocSetExecution m_docSet;
	private final DocsetConfiguration m_configuration;
}
