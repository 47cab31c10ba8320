package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.status.ResultStatus;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * The result of the text extraction functionality made available by the {@link DocAnalyzer}.
 */
public interface DocExtractionResult extends ResultStatus {
    /**
     * Gets the statistics about this text extraction.
     *
     * @return The statistics. Never {@code null}.
     * @throws IllegalStateException Thrown if this result is stale.
     */
    DocExtractionStatistics getStats();

    /**
     * Gets the text extracted from the input document. Extracted text is by default appended to the global buffer
     * of extracted text.
     * <p/>
     * <b>IT IS RECOMMENDED TO USE {@link #getExtractedTextCharBuffer()} WHENEVER POSSIBLE.</b>
     * <p/>
     * Use this method only when you need the extracted text as a {@link String} (for example, to do some
     * regular expression pattern matching).
     * <p/>
     * Never returns {@code null}.
     *
     * @return The text extracted from the input document.
     * @throws IllegalStateException Thrown if this result is stale.
     */
    String getExtractedText();

    /**
     * The length of the extracted text. Note that if this result is a stale one, then this is the length of the
     * extracted text at the time that this result was produced.
     *
     * @return The length of the extracted text.
     * @throws IllegalStateException Thrown if this result is stale.
     */
    int getExtractedTextLength();

    /**
     * The &quot;read-only&quot; character buffer containing the text extracted from the input document. Extracted
     * text is by default appended to the global buffer of extracted text.
     * <p/>
     * This method returns the {@code remaining()} part of the {@link CharBuffer} that contains the
     * extracted text. Use this method instead of {@link #getExtractedText()} whenever possible.
     * <p/>
     * Never returns {@code null}.
     * <p/>
     * <b>Side effect:</b> It calls {@code asReadOnlyBuffer()} on the underlying original buffer, because of which
     * <b>THE ORIGINAL BUFFER OF THE EXTRACTED TEXT CANNOT BE MODIFIED AFTERWARDS</b> (in particular, its character
     * content cannot be edited nor emptied).
     *
     * @return A &quot;read-only&quot; character buffer referencing the text extracted from the input document.
     * @throws IllegalStateException Thrown if this result is stale.
     */
    CharBuffer getExtractedTextCharBuffer();

    /**
     * Gets the properties of the document.
     * <p/>
     * Note that property names and values are not normalized (only <em>converted</em> to their String representation).
     * <p/>
     * Never returns {@code null}.
     *
     * @return The document properties.
     * @throws IllegalStateException Thrown if this result is stale.
     */
    Map<String, String> getExtractedProperties();
}
