/*
 * Delivers a fixed number of elements from another iterator, replaying what it has already seen
 * once the source runs dry; e.g. a source of A and B with a size of 5 yields A, B, A, B, A.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;

import java.util.ArrayList;
import java.util.List;

public class MockupContentIterator<T> implements ContentIterator<T> {
	private final ContentIterator<T> m_contentIterator;
	private final int m_simulatedSize;
	private int m_simulatedIndex;

	private final List<T> m_elements;
	private int m_index;


	public MockupContentIterator(ContentIterator<T> contentIterator, int simulatedSize) throws ContentException {
		m_contentIterator = contentIterator;
		// A null or empty source forces the size to 0, so next is never reached with nothing
		// recorded.
		m_simulatedSize = m_contentIterator != null && m_contentIterator.hasNext() ? simulatedSize : 0;
		m_simulatedIndex = 0;
		m_elements = new ArrayList<T>(20);
		m_index = 0;
	}

	public boolean hasNext() throws ContentException {
		return m_simulatedIndex < m_simulatedSize;
	}

	public T next() throws ContentException {
		assert hasNext();

		T element;
		if (m_contentIterator.hasNext()) {
			element = m_contentIterator.next();
			m_elements.add(element);
		} else {
			element = m_elements.get(m_index);
			// Cycles through the recorded elements by index modulo their count.
			m_index = (m_index + 1) % m_elements.size();
		}

		m_simulatedIndex++;

		return element;
	}

	public void close() throws ContentException {
		if (m_contentIterator != null) {
			m_contentIterator.close();
		}
	}
}
