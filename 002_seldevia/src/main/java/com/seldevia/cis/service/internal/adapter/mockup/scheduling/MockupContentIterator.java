package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;

/**
 * A mockup content iterator that iterates over the requested number of
 * documents for the given docset execution
 */
public class MockupContentIterator implements ContentIterator<DocHandle> {

	public MockupContentIterator(int docSetIndex, DocSetExecution docSet,
			int docCount, DocsetConfiguration configuration) {
		m_docSetIndex = docSetIndex;
		m_docSet = docSet;
		m_docCount = docCount;
		// Starts at 0 so the first handle returned has document index 0.
		m_docIndex = 0;
		m_configuration = configuration;
	}

	/**
	 * @see ContentIterator#hasNext()
	 */
	public boolean hasNext() {
		// A docCount of zero or less makes the iterator empty from the start.
		return m_docIndex < m_docCount;
	}

	/**
	 * @see ContentIterator#next()
	 */
	public DocHandle next() throws ContentException {
		// Post-increment hands out indexes 0 to docCount-1 in order, e.g. docset 2 with docCount 3
		// yields names "2/0", "2/1" and "2/2".
		return new MockupDocHandle(m_docSetIndex, m_docIndex++, m_docSet,
				m_configuration);
	}

	/**
	 * No op for mockup iterator
	 * 
	 * @see ContentIterator#close()
	 */
	public void close() {
	}

	private final int m_docSetIndex;
	private final DocSetExecution m_docSet;
	private final int m_docCount;
	private int m_docIndex;
	private final DocsetConfiguration m_configuration;

}
