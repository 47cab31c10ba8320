package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

import java.nio.CharBuffer;
import java.util.Map;

/**
 * Detects the language of the document content.
 * <p/>
 * When a document is being re-indexed, the language encoded as document property is returned.
 * When a document is indexed, the language of the document content is detected by this Language Enbedder
 * and the detected language is returned as document property.
 *
 */
public class LanguageDetector
{
    // document property name used to transport the detected language
    private static final String PROP_LANGUAGE = "language";

    /**
     * Zero arg constructor.
     */
    public LanguageDetector()
    {
    }

    /**
     * Detect the language of the document.
     *
     * @return the langauge detection result
     */
    public LanguageDetectionResult detectLanguage(DocInfo docInfo,
            final CharBuffer textContent, LinguisticEngine linguisticEngine,
            Map<String, String> docProperties)
    {
        // The measured time covers the language lookup, any detection call and the property write,
        // but not the debug logging.
        final long startTime = System.nanoTime();

        ProcessingStatus detectionStatus = ProcessingStatusFactory.createSuccessStatus (Module.LANGUAGE_DETECTION);

        Language docLanguage = docInfo.getLanguage();

        // DEFAULT means no language work at all: nothing is detected, no property is written, and
        // DEFAULT is reported back.
        if (docLanguage != Language.DEFAULT)
        {
            // Only UNKNOWN triggers detection; any other language already on the document, as when
            // re-indexing, is kept and just copied into the properties.
            if (docLanguage == Language.UNKNOWN)
            {
                try
                {
                    docLanguage = linguisticEngine.detectTextLanguage (textContent);
                }
                catch (final LinguisticException e)
                {
                    // On failure the language stays UNKNOWN; it is still stored on the document
                    // and in the properties, and only the status carries the error.
                    detectionStatus = ProcessingStatusFactory.createIssueStatus (Module.LANGUAGE_DETECTION,
                            Status.ERROR, e.getIssue(), e.getMessage());
                }

                docInfo.setLanguage(docLanguage);
            }


            // set the detected language into the document properties
            docProperties.put (PROP_LANGUAGE,
                    docLanguage.toString());
        }

        final long durationNs = System.nanoTime() - startTime;

        final LanguageDetectionStatistics stats
            = new LanguageDetectionStatisticsImpl (durationNs);

        if (Logger.isDebugEnabled(LanguageDetector.class))
        {
            Logger.logDebug (LanguageDetector.class, "Detected language for doc ["+docInfo.getDocName()+"]: " + docLanguage);
        }

        return new LanguageDetectionResultImpl (docInfo.getDocName(), detectionStatus, docLanguage, stats);
    }
}
