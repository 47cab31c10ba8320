package com.seldevia.cis.yvv.extraction;

/**
 * Statistics about a text extraction.
 */
public interface DocExtractionStatistics {
    /**
     * The name of the extractor used for a text extraction.
     *
     * @return The extractor name.
     */
    String getExtractorName();

    /**
     * The time taken for the text extraction (text extraction represents <em>all</em> the work performed by the extractor
     * to produce the text and properties for a document, including opening the document itself and reading its binary
     * content if necessary).
     *
     * @return The text extraction time, in milliseconds.
     */
    long getTextExtractionTime();
}
