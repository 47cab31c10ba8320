package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.internal.extraction.ExtractionProfile;
import com.seldevia.cis.yvv.internal.extraction.StellentTextExtractor;
import com.seldevia.cis.yvv.internal.extraction.TextProvider;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Provides factory methods to obtain instances of {@link DocExtractor}.
 * <p/>
 * The de-initialization of underlying textual extractors is done by calling the {@link #deInitialize()} method.
 */
public class DocExtractorFactory {
    /**
     * Private constructor in order to forbid instantiation of this class.
     */
    private DocExtractorFactory() {
    }

    /**
     * Creates a {@link DocExtractor} for a document read from a buffer of bytes.
     *
     * @param docBytes   The buffer of bytes containing the document.
     * @param sourceName The name of the source document.
     * @return The document text extractor.
     */
    public static DocExtractor createBufferExtractor(ByteBuffer docBytes, String sourceName) {
        // This check runs only when assertions are enabled with -ea. Otherwise a null buffer
        // reaches the extractor constructor unchecked.
        assert docBytes != null;

        // Buffer and file extractors are both built with the single shared
        // ExtractionProfile.EXTRACTION_PROFILE.
        return new StellentTextExtractor(docBytes, ExtractionProfile.EXTRACTION_PROFILE, sourceName);
    }

    /**
     * Creates a {@link DocExtractor} for a document accessed as a file.
     *
     * @param docFile The file containing the document.
     * @return The document text extractor.
     */
    public static DocExtractor createFileExtractor(File docFile) {
        assert docFile != null;

        // Unlike the buffer variant, no source name is passed here.
        return new StellentTextExtractor(docFile, ExtractionProfile.EXTRACTION_PROFILE);
    }

    /**
     * Creates a {@link DocExtractor} for an already in-memory document text.
     *
     * @param docText The document text.
     * @return The document text &quot;extractor&quot;.
     */
    public static DocExtractor createTextProvider(String docText) {
        assert docText != null;

        return new TextProvider(docText);
    }

    /**
     * De-initialize the underlying extraction engine.
     */
    public static void deInitialize() {
        // This releases only the native extraction engine. Initializer.deInitialize() calls it
        // along with the other engines.
        StellentTextExtractor.deInitialize();
    }
}
