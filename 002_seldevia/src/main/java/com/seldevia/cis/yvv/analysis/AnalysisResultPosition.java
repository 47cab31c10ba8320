/*
 * Holds a fixed start and end index for a word or phrase, printed as start-end.
 */
package com.seldevia.cis.yvv.analysis;

/**
 * Simple structure to keep information about the position of a word or phrase
 */
public class AnalysisResultPosition {

	private final int m_startIndex;
	private final int m_endIndex;

	/**
	 * The assertions require 0 <= start <= end, and they are checked only when assertions are on;
	 * for example (3, 7) prints as 3-7.
	 */
	public AnalysisResultPosition(int startIndex, int endIndex) {
		assert startIndex >= 0;
		assert startIndex <= endIndex;

		m_startIndex = startIndex;
		m_endIndex = endIndex;
	}

	public int getStartIndex() {
		return m_startIndex;
	}

	public int getEndIndex() {
		return m_endIndex;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(m_startIndex);
		builder.append('-');
		builder.append(m_endIndex);
		return builder.toString();
	}
}
