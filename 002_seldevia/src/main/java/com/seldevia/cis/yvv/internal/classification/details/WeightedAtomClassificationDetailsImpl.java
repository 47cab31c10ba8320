/*
 * Immutable score, occurrence count and match count for one weighted atom, tagged for WeightedAtom
 * nodes. Instances are obtained only through create, which returns one shared all-zero instance
 * whenever the occurrence count is zero.
 */
package com.seldevia.cis.yvv.internal.classification.details;

import com.seldevia.cis.yvv.classification.details.WeightedAtomClassificationDetails;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;

/** Implements {@link WeightedAtomClassificationDetails} as well as {@link InternalClassificationDetails}. */
public class WeightedAtomClassificationDetailsImpl
        implements WeightedAtomClassificationDetails, InternalClassificationDetails<WeightedAtom>
{
    /**
     * Shared by every zero-occurrence result, so all such details are the same object.
     */
    private static final WeightedAtomClassificationDetailsImpl NO_OCCURRENCE =
            new WeightedAtomClassificationDetailsImpl(0, 0, 0);

    private final int m_score;

    private final int m_occurrenceCount;

    private final int m_matchCount;

    public static WeightedAtomClassificationDetailsImpl create(int score, int occurrenceCount, int matchCount)
    {
        // A zero occurrence count discards the given score and match count. For example, create(7,
        // 0, 3) returns NO_OCCURRENCE with all three values 0, while create(7, 2, 3) builds a new
        // instance.
        return occurrenceCount == 0 ? NO_OCCURRENCE
                : new WeightedAtomClassificationDetailsImpl(score, occurrenceCount, matchCount);
    }

    /**
     * Private so that only create decides when the shared zero instance is used.
     */
    private WeightedAtomClassificationDetailsImpl(int score, int occurrenceCount, int matchCount)
    {
        m_score = score;
        m_occurrenceCount = occurrenceCount;
        m_matchCount = matchCount;
    }

    public int getScore()
    {
        return m_score;
    }

    public int getOccurrenceCount()
    {
        return m_occurrenceCount;
    }

    public int getMatchCount()
    {
        return m_matchCount;
    }

    public String toString()
    {
        return "score=" + m_score +
                ", occurrenceCount=" + m_occurrenceCount +
                ", matchCount=" + m_matchCount;
    }
}
