package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.extraction.WordExtractorImpl;

/**
 * A factory for creating word extractors.
 * <p/>
 * These word extractors are used to extract words from the text returned by a {@link DocExtractor}.
 */
public class WordExtractorFactory {
    /**
     * Creates a word extractor which can be used to extract words from text returned by
     * a text extractor.
     *
     * @param docInfo      Immutable and typed information about the document.
     * @param docExtractor The extractor used to extract the document text and properties
     *                     (to be passed already <em>initialized</em>).
     * @param properties   Configuration properties.
     * @return A word extractor.
     * @throws ConfigurationException Thrown in case of configuration error.
     * @throws WordExtractor.ExtractionException Thrown in case of word extraction error.
     */
    public static WordExtractor create(DocInfo docInfo, DocExtractor docExtractor, CISProperties properties)
            throws ConfigurationException, WordExtractor.ExtractionException {
        // A new extractor is built on every call and nothing is cached. Since word extractors are
        // stateful, each caller needs its own instance. Configuration and word-extraction failures
        // propagate as the declared checked exceptions.
        return new WordExtractorImpl(docInfo, docExtractor, properties);
    }
}
