package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.util.Map;

/**
 * Extracts text and properties from a given document.
 * <p/>
 * Instances of this class <b>are not inherently thread-safe</b>. Threads should use a different instance of this class.
 *
 * @see DocExtractorFactory
 */
public interface DocExtractor {
    /**
     * Inserted between consecutive pieces of content. Kept as a named constant, together with its
     * length, so that code reserving buffer space and code writing the separator agree on it.
     */
    String CONTENT_SEPARATOR = ". ";
    /**
     * This is derived from CONTENT_SEPARATOR, so it follows any change to it. With ". " it is 2.
     */
    int CONTENT_SEPARATOR_LENGTH = CONTENT_SEPARATOR.length();

    /**
     * Extracts text and properties from the document, appending the text to the given <code>textAppender</code>.
     * <p/>
     * Implementations of this method that use an underlying textual extractor <b>are not inherently thread-safe</b>,
     * therefore Thread should use a different instance of this class.
     *
     * @param textAppender The appender of the extracted text.
     * @return The status of the extraction.
     */
    ProcessingStatus extract(TextAppender textAppender);

    /**
     * Extracts text and properties from the document, appending the text to the given <code>textAppender</code>, and
     * putting the extracted properties in the given <code>extractProperties</code> map.
     * <p/>
     * Implementations of this method that use an underlying textual extractor <b>are not inherently thread-safe</b>,
     * therefor Thread should use a different instance of this class.
     *
     * @param textAppender        The appender of the extracted text.
     * @param extractedProperties The map to put the extracted properties in.
     * @return The status of the extraction.
     */
    ProcessingStatus extract(TextAppender textAppender, Map<String, String> extractedProperties);

    /**
     * Gets the name of this extractor. Typically this name is the associated textual extractor name.
     * <p/>
     * Never returns {@code null}.
     *
     * @return The name of this extractor.
     */
    String getExtractorName();

    /**
     * Gets the size of the binary content underlying this extractor.
     *
     * @return The size of the binary content underlying this extractor, in bytes.
     */
    long getDocBinarySize();
}
