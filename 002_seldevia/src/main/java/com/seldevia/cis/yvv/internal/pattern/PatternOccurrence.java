package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;

/**
 * Contains information about the pattern match result: the occurrence index
 * (counted from 0) in the test string and associated pattern atom.
 */
public class PatternOccurrence implements Comparable<PatternOccurrence>
{
    /**
     * Pattern occurrence index in the text string.
     */
    private final int m_occurrenceIndex;


    /**
     * Matched pattern atom describing the matched pattern.
     */
    private final PatternAtomImpl m_atomPattern;


    /**
     * Initializing constructor.
     */
    PatternOccurrence(final int occurrenceIndex, final PatternAtomImpl atomPattern)
    {
        m_occurrenceIndex = occurrenceIndex;
        m_atomPattern = atomPattern;
    }
    
    
    /**
     * Returns the index of the occurrence of this pattern within the processed text.
     */    
    public int getOccurrenceIndex()
    {
        return m_occurrenceIndex;
    }

    
    /**
     * Returns assigned YVV pattern atom.
     */
    public PatternAtomImpl getAtomPattern()
    {
        return m_atomPattern;
    }


    /**
     * Compares pattern occurrences by their text index.
     * @param patternOccurrence
     * @return a negative integer, zero, or a positive integer as this object
     * is less than, equal to, or greater than the specified object.
     * 
     * @see Comparable#compareTo(Object)
     */
    public int compareTo(final PatternOccurrence patternOccurrence)
    {
        // Ordering is by index only, and subtraction cannot overflow for non-negative text
        // indices. Occurrences at the same index compare as 0.
        return m_occurrenceIndex - patternOccurrence.m_occurrenceIndex;
    }


    public boolean equals(Object o)
    {
        if(!(o instanceof PatternOccurrence))
            return false;
        
        PatternOccurrence patternOccurrence = (PatternOccurrence)o;
        
        // equals also requires the same atom. Two occurrences can therefore compare as 0 yet be
        // unequal.
        return m_occurrenceIndex == patternOccurrence.m_occurrenceIndex &&
            m_atomPattern.equals(patternOccurrence.m_atomPattern);
    }


    public int hashCode()
    {
        // This matches equals, since equal occurrences always share an index.
        return m_occurrenceIndex;
    }


    public String toString()
    {
        return m_atomPattern + "@" + m_occurrenceIndex;
    }

}
