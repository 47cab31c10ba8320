package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.QueueItem;

import junit.framework.Assert;

/**
 * A mockup queue item iterator. Just iterate over the requested number of
 * queue items.
 */
public class MockupQueueItemIterator implements ContentIterator<QueueItem> {

	public MockupQueueItemIterator(int docSetIndex, int docCount, DocSetExecution docSet) {
		m_docSetIndex = docSetIndex;
		m_docCount = docCount;
		m_docSet = docSet;
	}

	/**
	 * see {@link ContentIterator#hasNext()}
	 */
	public boolean hasNext() throws ContentException {
		// A docCount of zero or less makes the iterator empty from the start.
		return m_docIndex < m_docCount;
	}

	/**
	 * see {@link ContentIterator#next()}
	 */
	public QueueItem next() throws ContentException {
		// Calling next past the end fails the test instead of handing out extra items.
		Assert.assertTrue("No more item", hasNext());
		// The index is advanced first and the item takes the previous value; the first call
		// returns index 0 and leaves m_docIndex at 1.
		m_docIndex ++;
		return new MockupQueueItem(m_docSetIndex, m_docIndex - 1, m_docSet);
	}

	/**
	 * see {@link ContentIterator#close()}
	 */
	public void close() throws ContentException {
		// NO OP
	}

	private final int m_docCount;
	private final int m_docSetIndex;
	private final DocSetExecution m_docSet;
	/** Index of the next queue item to return (initialized at 0) */
	private int m_docIndex;
}
