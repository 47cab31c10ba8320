/*
 * Holds one immutable measurement: how long a tokenization run took. WordTokenizer.tokenizeText
 * builds it from the difference of two System.nanoTime readings taken around the tokenization
 * call, so the value is in nanoseconds. The result object then prints it in its statistics
 * summary.
 */
package com.seldevia.cis.yvv.internal.linguistic.token;

import com.seldevia.cis.yvv.linguistic.WordTokenizationStatistics;

/**
 * Default implementation of WordTokenizationStatistics
 */
class WordTokenizationStatisticsImpl implements WordTokenizationStatistics
{

//////////////////////////////////////////////////////////////////////////////
//    Instance fields
//////////////////////////////////////////////////////////////////////////////

    /**
     * See {@link WordTokenizationStatistics#getWordTokenizationTime()}
     */
    private final long m_wordTokenizationTime;

//////////////////////////////////////////////////////////////////////////////
//    Constructor
//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a word tokenization statistics object.
     *
     * @param wordTokenizationTime see  {@link WordTokenizationStatistics#getWordTokenizationTime()}
     */
    WordTokenizationStatisticsImpl(final long wordTokenizationTime)
    {
        // The duration is stored exactly as given; zero or negative values are not rejected.
        m_wordTokenizationTime = wordTokenizationTime;
    }

//////////////////////////////////////////////////////////////////////////////
//    WordTokenizationStatistics implementation
//////////////////////////////////////////////////////////////////////////////

    /**
     *
     * {@inheritDoc}
     */
    public long getWordTokenizationTime()
    {
        return m_wordTokenizationTime;
    }
}
