/*
 * Subclasses DocumentExtractor without adding any state. The constructor passes all four arguments
 * straight to the parent, and hasNext and nextWord are public overrides that only call the parent
 * versions, so iteration behaves exactly as in DocumentExtractor.
 */
package com.seldevia.cis.genyvv.genetic.extraction;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.genetic.extraction.filter.WordFilter;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.linguistic.Language;

public class DocumentExtractorTestAccessor extends DocumentExtractor
{
    /**
     * Any ExtractionException or ConfigurationException thrown by the parent constructor reaches
     * the caller unchanged.
     */
    public DocumentExtractorTestAccessor(Document document,
            Language language, WordFilter filter, CISProperties properties)
            throws WordExtractor.ExtractionException, ConfigurationException
    {
        super(document, language, filter, properties);
    }

    @Override
    public boolean hasNext()
    {
        return super.hasNext();
    }

    @Override
    public WordExtractor.ExtractedWord nextWord()
    {
        return super.nextWord();
    }
}
