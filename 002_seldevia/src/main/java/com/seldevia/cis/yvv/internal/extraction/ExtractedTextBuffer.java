package com.seldevia.cis.yvv.internal.extraction;

import java.nio.CharBuffer;

/**
 * Warning this class holds a reference to a text buffer which may be large.
 * Hence it must not be leaked!
 */
public class ExtractedTextBuffer {

	private final CharBuffer m_textBuffer;

	/**
	 * Defaults to 0. The valid range is 0 to limit - 1, e.g. a buffer with limit 100 accepts 0 to
	 * 99.
	 */
	private int m_extractedTextOffset;

	/*package private*/ ExtractedTextBuffer(CharBuffer textBuffer) {
		assert textBuffer != null;
		m_textBuffer = textBuffer;
	}

	public void setExtractedTextOffset(int extractedTextOffset) {
		// Checked only when assertions are enabled. A buffer with limit 0 accepts no offset at
		// all.
		assert extractedTextOffset >= 0 && extractedTextOffset < m_textBuffer.limit();
		m_extractedTextOffset = extractedTextOffset;
	}

	/*package private*/ int getExtractedTextOffset() {
		// Checked again because the buffer's limit can change after the offset was set.
		assert m_extractedTextOffset >= 0 && m_extractedTextOffset < m_textBuffer.limit();
		return m_extractedTextOffset;
	}
}
