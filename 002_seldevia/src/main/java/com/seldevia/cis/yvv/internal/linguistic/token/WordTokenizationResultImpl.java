package com.seldevia.cis.yvv.internal.linguistic.token;

import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.linguistic.WordSequence;
import com.seldevia.cis.yvv.linguistic.WordTokenizationResult;
import com.seldevia.cis.yvv.linguistic.WordTokenizationStatistics;
import com.seldevia.cis.yvv.status.ProcessingStatus;

/**
 * Default implementation of WordTokenizationResult.
 * <p/>
 * A WordTokenizationResult is the result of tokenizing a text, named
 * document hereafter. It contains information about the processing issue(s) encountered
 * and statistics collected.
 */
class WordTokenizationResultImpl extends AbstractResultStatus implements WordTokenizationResult
{

//////////////////////////////////////////////////////////////////////////////
//    Instance fields
//////////////////////////////////////////////////////////////////////////////

    /**
     * The word sequence. Not null only if no fatal error occurred
     */
    private final WordSequence m_wordSequence;
    /**
     * The statistics collected during the tokenization
     */
    private final WordTokenizationStatistics m_stats;

//////////////////////////////////////////////////////////////////////////////
//    Constructor
//////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a result instance.
     *
     * @param docInfo        input description to associate with the result
     * @param wordSequence   the word sequence, null if an error occurred
     * @param tokenizationStatus outcome of the tokenization
     * @param stats          the statistics collected during the tokenization
     * @pre stats != null
     */
    WordTokenizationResultImpl(final String docInfo,
                               final ProcessingStatus tokenizationStatus,
                               final WordSequence wordSequence,
                               final WordTokenizationStatistics stats)
    {
        // The base class keeps docInfo and the status; getStatsSummary reads docInfo back through
        // getDocInfo.
        super(docInfo, tokenizationStatus);
        // stats must be non-null because getStatsSummary reads it with no check; this assert is
        // checked only when assertions are enabled.
        assert (stats != null);
        // Stored as given; null goes together with an error status.
        m_wordSequence = wordSequence;
        m_stats = stats;
    }

//////////////////////////////////////////////////////////////////////////////
//    WordTokenizationResult implementation
//////////////////////////////////////////////////////////////////////////////

    /**
     *
     * {@inheritDoc}
     */
    public WordSequence getWordSequence()
    {
        return m_wordSequence;
    }

    /**
     *
     * {@inheritDoc}
     */
    public WordTokenizationStatistics getStats()
    {
        return m_stats;
    }

   /**
     *
     * {@inheritDoc}
     */
    public String getStatsSummary()
    {
        // 200 is only the starting capacity; the builder grows for a longer doc info.
        final StringBuilder s = new StringBuilder(200);
        s.append("Statistics (ns) for document [").append(getDocInfo()).append("]");
        // Times are in nanoseconds, e.g. "Statistics (ns) for document [a.txt],
        // word.tokenization=1500000" for 1.5 ms.
        s.append(", word.tokenization=").append(m_stats.getWordTokenizationTime());
        return s.toString();
    }
}
