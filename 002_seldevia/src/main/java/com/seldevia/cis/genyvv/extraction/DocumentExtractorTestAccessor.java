/*
 * Exposes DocumentExtractor's word iteration to tests. The constructor hands its arguments
 * straight to the superclass, and hasNext and nextWord are public overrides that only delegate to
 * the superclass versions.
 */
package com.seldevia.cis.genyvv.extraction;

import com.seldevia.cis.genyvv.Document;
import com.seldevia.cis.genyvv.extraction.filter.WordFilter;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.extraction.WordExtractor;
import com.seldevia.cis.yvv.linguistic.Language;

public class DocumentExtractorTestAccessor extends DocumentExtractor {
    public DocumentExtractorTestAccessor( Document document, Language language, WordFilter filter, CISProperties properties )
    throws WordExtractor.ExtractionException, ConfigurationException {
        super( document, language, filter, properties );
    }

    @Override
    public boolean hasNext(){
        return super.hasNext();
    }

    @Override
    public WordExtractor.ExtractedWord nextWord(){
        return super.nextWord();
    }

}
