package com.seldevia.cis.yvv.internal.pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the pattern occurrences found by {@link PatternMatcher}.
 * @see PatternMatcher
 */
public class PatternOccurrences
{
    /**
     * The collection of pattern occurrences.
     */
    private List<PatternOccurrence> m_patternOccurrences;

    /**
     * <code>true</code> if the list of occurrences is complete (and sorted if needed).
     */
    private boolean m_compiled;


    /**
     * Creates an empty, not yet compiled list of occurrences.
     */
    PatternOccurrences()
    {
        // The initial capacity is 50. The list grows as needed.
        m_patternOccurrences = new ArrayList<PatternOccurrence>(50);
        m_compiled = false;      
    }


    /**
     * Returns pre-sorted list of occurrences.
     */
    public List<PatternOccurrence> getPatternOccurrences()
    {
        // The list must be read only after compileOccurrenceList. The assert is checked only when
        // assertions are enabled.
        assert(m_compiled);
        
        return m_patternOccurrences;
    }
    
    
    void addPatternOccurrence(final PatternOccurrence patternOccurrence)
    {
        // No occurrence may be added after compileOccurrenceList.
        assert(!m_compiled);
        
        m_patternOccurrences.add(patternOccurrence);
    }

    void compileOccurrenceList(final boolean isSortNeeded)
    {
        // Collections.sort is stable, so occurrences with equal index keep their insertion order:
        // regex patterns in added order, then mask matches.
        if(isSortNeeded)
            Collections.sort(m_patternOccurrences);
        
        // The list is marked complete even when no sort was needed.
        m_compiled = true;
    }

}
