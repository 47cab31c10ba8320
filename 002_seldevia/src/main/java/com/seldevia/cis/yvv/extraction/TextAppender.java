package com.seldevia.cis.yvv.extraction;

import java.nio.CharBuffer;

/**
 * Used to append extracted text to either a new buffer, or to an existing one, at the position pointed to by
 * the buffer.
 */
public interface TextAppender {
    /**
     * Resets this appender so that it is ready to append new text.
     */
    void reset();

    /**
     * Appends a given content (in addition to adding a separator character just before the appended content
     * if and only if it is determined that adding such a separator is necessary in a
     * <em>semantic context</em>).
     *
     * @param text The content to be appended.
     * @return true iff the content could be completely copied (it can be partially copied if the content is larger than the
     * available space), false otherwise. In case of a partial copy, the buffer will be full (i.e. the remaining space
     * will be 0), so the caller can stop appending content to the this content appender.
     * @throws IllegalStateException Thrown if this content appender is stale.
     */
    boolean append(String text);

    /**
     * Gets the buffer to which this appender has been bound.
     *
     * @return The buffer to which this appender has been bound.
     */
    CharBuffer getTextBuffer();

    /**
     * Sets an offset that points to the beginning of the appended text.
     *
     * @param startOffset the offset of the appended text.
     * @see #getExtractedTextOffset()
     */
    void setExtractedTextOffset(int startOffset);

    /**
     * Returns an offset that points to the beginning of the appended text. The offset is relative to the
     * buffer given at construction time of this text appender.
     * <p/>
     * This method can be used to create a new sub-buffer that contains only the last appended text (just like the
     * method {@link DocExtractionResult#getExtractedTextCharBuffer()}), for example:
     * <code>
     * <pre>
     * // first append some text
     * int origPosition = textAppender.getTextBuffer().position();
     * textAppender.getTextBuffer().position(textAppender.getExtractedTextOffset());
     * CharBuffer extractedTextOnly = textAppender.getTextBuffer().slice();
     * textAppender.getTextBuffer().position(origPosition);
     * </pre>
     * </code>
     *
     * @return an offset s.t. <code>textAppender.getTextBuffer().position(offset).slice()</code> is the last text appended to the buffer.
     * @see #setExtractedTextOffset(int)
     */

    int getExtractedTextOffset();
}
