package com.seldevia.cis.service.internal.content;

/**
 * Simulates a <code>ContentIterator</code> that generates exceptions. To
 * be used for testing purposes only.
 * 
 * This iterator will generate an exception every (1/errorRate)th time we call
 * next(). For example: an error rate of 0.001 would generate a dummy
 * error about every 1000 calls.
 */
public class DummyContentIterator<T> implements ContentIterator<T> {

	private final ContentIterator<T> m_iterator;
	private final double m_errorRate;

	private double m_robustness;

	public DummyContentIterator(ContentIterator<T> iterator, double errorRate) {
		m_iterator = iterator;
		m_errorRate = errorRate;
		m_robustness = 1.0;
	}

	public boolean hasNext() throws ContentException {
		return m_iterator.hasNext();
	}

	public T next() throws ContentException {
		// With errorRate 0.25 the value goes 1.0, 0.75, 0.5, 0.25, 0.0 and then drops below zero,
		// so the fifth call throws. A rate of 0 never throws.
		m_robustness -= m_errorRate;
		if (m_robustness < 0) {
			// Carrying the leftover keeps failures evenly spaced. A failed call does not advance
			// the wrapped iterator, so the same element comes back on the next call.
			m_robustness += 1.0;
			throw new ContentException("Dummy error (new robustness: " + m_robustness + ')');
		}

		return m_iterator.next();
	}

	public void close() throws ContentException {
		m_iterator.close();
	}

}
