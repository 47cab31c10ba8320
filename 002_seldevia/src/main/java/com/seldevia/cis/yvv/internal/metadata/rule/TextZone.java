package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;

import java.nio.CharBuffer;

/**
 * This class defines a zone of text for {@link MERule}s to act upon.
 */
class TextZone
{
	/**
	 * The underlying text buffer from which this zone is extracted.
	 */
	private final CharBuffer m_textBuffer;

	/**
	 * The index in {@link #m_textBuffer} were the text zone starts.
	 */
	private final int        m_startIndex;

	/**
	 * The index in {@link #m_textBuffer} were the text zone ends.
	 */
	private final int        m_endIndex;

	/**
	 * Creates a new {@link TextZone} based on the given parameters.
	 * @param textBuffer the buffer containing the text
	 * @param startIndex the index in the buffer where the zone starts
	 * @param endIndex the index in the buffer where the zone ends
	 */
	TextZone(final CharBuffer textBuffer, final int startIndex, final int endIndex)
	{
		// Arguments check
		assert (textBuffer != null);
		assert (startIndex >= 0);
		assert (startIndex <= endIndex);
		// The start must lie strictly inside the capacity. An empty zone at the very end of the
		// buffer fails here, although start equal to end is otherwise allowed.
		assert (startIndex < textBuffer.capacity());
		assert (endIndex <= textBuffer.capacity());

		// Initializes the fields
		m_textBuffer = textBuffer;
		m_startIndex = startIndex;
		m_endIndex = endIndex;
	}

	/**
	 * Returns the number of characters in the zone
	 * @return the number of characters in the zone
	 */
	int getLength()
	{
		return m_endIndex - m_startIndex;
	}

	/**
	 * Returns a {@link CharSequence} to be used by a regex
	 * {@link java.util.regex.Matcher Matcher}.
	 * <strong>The caller must be sure to not change the
	 * {@linkplain CharBuffer#limit() limit} or the
	 * {@linkplain CharBuffer#position() position} before the end of the
	 * matching operation.</strong>
	 * @return a character sequence
	 */
	CharSequence toCharSequence()
	{
		// Relocate the buffer
		relocate();

		// The shared buffer itself is returned. As a CharSequence, its index 0 is the zone start
		// and its length is the zone length.
		return m_textBuffer;
	}

	/**
	 * Relocate the limit and position of {@link #m_textBuffer} to fit
	 * current zone.
	 */
	void relocate()
	{
		// Set the actual limit of the buffer
		m_textBuffer.limit(m_endIndex);

		// Set the position as the matcher needs the position for anchoring operations
		m_textBuffer.position(m_startIndex);
	}

	/**
	 * As some rule can only be applied on part of a whole text {@link TextZone},
	 * this method allows the creation of new {@link TextZone} based on an
	 * existing one. The "relative" refers to the index relative to the start of
	 * the zone.
	 * @param relativeStartIndex the start index of the sub-zone relative to the
	 * start index of the current zone
	 * @param relativeEndIndex the end index of sub-zone relative to the
	 * start index of the current zone
	 * @return a new sub-zone of this zone
	 */
	TextZone toSubZone(final int relativeStartIndex, final int relativeEndIndex)
	{
		// Arguments check
		assert (relativeStartIndex < relativeEndIndex)
		: "relativeStartIndex=" + relativeStartIndex + ", relativeEndIndex=" + relativeEndIndex;

		// Compute the new start and end indexes
		final int startIndex = m_startIndex + relativeStartIndex;
		final int endIndex = m_startIndex + relativeEndIndex;

		// The sub-zone shares this buffer and only the indices change. Relative 2 to 5 on a zone
		// starting at 10 gives absolute 12 to 15.
		return new TextZone(m_textBuffer, startIndex, endIndex);
	}

	/**
	 * Translates an absolute index related to {@link #m_textBuffer}'s whole text into an index
	 * relative to the current {@link TextZone}'s start index. If the provided {@code absoluteIndex}
	 * is not contained in this {@link TextZone}, a negative number is returned.
	 * @param absoluteIndex {@code absoluteIndex} the absolute index to translate into a relative
	 * index.
	 * @return the relative index or a negative number if this {@link TextZone} does not contain
	 * this index.
	 */
	int convertAbsoluteToRelativeIndex(final int absoluteIndex)
	{
		assert absoluteIndex >= 0 : "absoluteIndex=" + absoluteIndex;
		// -1 marks an index outside the zone. The end index is itself outside, since the end is
		// exclusive.
		int result = -1;
		// The provided index is contained in this zone if and only it is inside the bounds
		if (absoluteIndex >= m_startIndex && absoluteIndex < m_endIndex)
		{
			// Relative index equals the difference between the absolute index and this zone's start
			// index.
			result = absoluteIndex - m_startIndex;
		}
		// Zone 10 to 20: absolute 15 gives 5, while absolute 20 and absolute 9 both give -1.
		return result;
	}

	/**
	 * Creates an {@link AnalysisResultPosition} matching the current
	 * {@link TextZone}'s bounds.
	 * @return a new {@link AnalysisResultPosition}
	 */
	AnalysisResultPosition createPosition()
	{
		// The position uses absolute buffer indices, not zone-relative ones.
		return new AnalysisResultPosition(m_startIndex, m_endIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Moves the position and limit of the shared buffer. Any other zone on the same buffer
		// must relocate again before matching.
		return toCharSequence().toString();
	}
}
