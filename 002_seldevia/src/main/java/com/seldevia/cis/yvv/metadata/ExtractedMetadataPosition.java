/*
 * Holds an immutable pair of start and end indexes, where start is non-negative and not past end,
 * and renders the pair as text.
 */
package com.seldevia.cis.yvv.metadata;

public class ExtractedMetadataPosition {

    private final int m_startIndex;

    private final int m_endIndex;

    public ExtractedMetadataPosition(int startIndex, int endIndex) {
        assert (startIndex >= 0);
        assert (startIndex <= endIndex);
        m_startIndex = startIndex;
        m_endIndex = endIndex;

    }

    public int getStartIndex() {
        return m_startIndex;
    }

    public int getEndIndex() {
        return m_endIndex;
    }

    public String toString() {

        StringBuilder sb = new StringBuilder();
        // For start 3 and end 7 this yields "3-7".
        sb.append(m_startIndex).append('-').append(m_endIndex);
        return sb.toString();
    }

}
