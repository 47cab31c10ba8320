package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.analysis.DocInfo;

import java.nio.CharBuffer;

/**
 * Definition of an interface describing a metadata extractor,
 * i.e. an entity that evaluates metadata extraction rules (<code>MetadataExtractionRule</code>).
 */
public interface MetadataExtractor
{
    /**
     * Extract metadata from text, possibly a part of the text.
     *
     * @param docInfo information about document from which text is extracted
     * @param text the whole text, possibly a part, of the text to analyze
     * @return result of the metadata extraction
     */
    public MetadataExtractionResult extractMetadata(DocInfo docInfo, CharBuffer text);
}
