package com.seldevia.cis.yvv.entity;

/**
 * An annotation occurrence for an entity gives positions of the annotation in a text.
 */
public class AnnotationOccurrence {
	private final int m_startIndex;
	private final int m_endIndex;	
	
	/**
	 * Creates an annotated occurrence
	 * @param startIndex index of the first character of the occurrence (starting at 0)
	 * @param endIndex index of last character of the occurrence (starting at 0)
	 */
	public AnnotationOccurrence(int startIndex, int endIndex) {
		assert startIndex >= 0;
		// Equal indices are allowed, so a single character at 4 is (4, 4). The checks only run
		// with assertions enabled.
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
}
