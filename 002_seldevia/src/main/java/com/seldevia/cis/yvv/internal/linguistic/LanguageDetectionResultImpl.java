package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;
import com.seldevia.cis.yvv.status.ProcessingStatus;

/**
 * Various information of interest is stored in this interface implementation.
 * <p/>
 * <b>This class is immutable and thread-safe.</b>
 */
class LanguageDetectionResultImpl extends AbstractResultStatus implements LanguageDetectionResult
{
    // the detected language
    private final Language m_detectedLanguage;

    // the detection statistics
    private final LanguageDetectionStatistics m_stats;

    /**
     * Constructor.
     *
     * @param docInfo
     * @param status
     * @param detectedLanguage
     * @param stats
     */
    LanguageDetectionResultImpl(String docInfo, ProcessingStatus status, Language detectedLanguage, LanguageDetectionStatistics stats)
    {
        super (docInfo, status);

        // The language and statistics are stored as passed in, so this class stays immutable only
        // as long as those objects do.
        m_detectedLanguage = detectedLanguage;
        m_stats = stats;
    }

    /**
     * The detected language.
     *
     * @return the language.
     */
    public Language getDetectedLanguage()
    {
        return m_detectedLanguage;
    }

    public LanguageDetectionStatistics getStats()
    {
        return m_stats;
    }

    /**
     * Requires non-null statistics. With document info "doc1" and a detection time of 1500, the
     * summary reads: Statistics (ns) for document [doc1], lang.detection=1500
     */
    public String getStatsSummary()
    {
        final StringBuilder buf
            = new StringBuilder ("Statistics (ns) for document [").append(getDocInfo()).
                append("]").
                    append(", lang.detection=").append(m_stats.getLanguageDetectionTime());

        return buf.toString();
    }
}
