package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;

/**
 * Timing statistics about the language detection operation.
 * <p/>
 * All values are expressed in nanoseconds.
 */
class LanguageDetectionStatisticsImpl implements LanguageDetectionStatistics
{
    // the language detection time
    private final long m_languageDetectionTime;

    /**
     * Package constructor.
     *
     * @param time the language detection time in ns.
     */
    LanguageDetectionStatisticsImpl (long time)
    {
        // Stored as given; LanguageDetector passes a System.nanoTime() difference, so the value is
        // an elapsed time, not a clock reading.
        m_languageDetectionTime = time;
    }

    public long getLanguageDetectionTime()
    {
        return m_languageDetectionTime;
    }
}
