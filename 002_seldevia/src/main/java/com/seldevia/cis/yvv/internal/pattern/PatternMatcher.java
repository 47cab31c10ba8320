package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.yvv.internal.pattern.mask.MaskMatcher;
import com.seldevia.cis.yvv.internal.pattern.mask.MaskPattern;
import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;

/**
 * The class performs pattern matching using the set of patterns previously
 * set by {@link PatternCompiler}.
 * @see PatternCompiler
 */
public class PatternMatcher
{
    /**
     * The set of compiled pattern objects without any mask-based
     * pattern atoms (they are held on the {@link #m_maskPattern} field).
     * If the value is <code>null</code> then reg ex matching should not be done.  
     */
    private Collection<CompiledRegExPattern> m_regExPatterns = null;

    /**
     * Compiled pattern atoms that can be transformed to mask patterns.
     * Is <code>null</code> if matching based on mask patterns should not be done.
     * @see MaskPatternValidator
     */   
    private MaskPattern m_maskPattern = null;

    /**
     * Number of pattern sources (each reg ex pattern and the mask pattern)
     * that produced matches during the last call of {@link #match(CharSequence)}.
     * If more than one source matched, the occurrences have to be sorted.
     */
    private int m_patternOccurrenceSeriesCount;


    /**
     * The default empty constructor which does not initialize anything
     * explicitly.
     */
    PatternMatcher()
    {
    }


    /**
     * Performs pattern matching of arbitrary long string with the compiled
     * patterns. Matching does not move back after a match occurred but
     * continues from the end of the last match.
     * @param text
     * @return the list of pattern occurrences
     * @see java.util.regex.Matcher#find()
     */
    public PatternOccurrences match(final CharSequence text)
    {
        final PatternOccurrences patternOccurrences = new PatternOccurrences();
        // The counter is instance state and is reset on every call.
        m_patternOccurrenceSeriesCount = 0;

        if(m_regExPatterns != null)
            matchRegEx(text, patternOccurrences);

        if(m_maskPattern != null)
            matchMasks(text, patternOccurrences);

        // Within one source, occurrences are appended in the order they are found. Sorting is
        // skipped when at most one source produced any.
        patternOccurrences.compileOccurrenceList(m_patternOccurrenceSeriesCount > 1);
        
        return patternOccurrences;
    }


    void addRegExPattern(final CompiledRegExPattern compiledRegExPattern)
    {
        // The list is created on the first add. A null list therefore means no regex patterns were
        // added, and matchRegEx is skipped.
        getRegExPatterns().add(compiledRegExPattern);       
    }
    
    void setMaskPattern(final MaskPattern maskPattern)
    {
        m_maskPattern = maskPattern;
    }
    
    
    /**
     * Returns the reg-ex patterns collection (could be created if needed).
     */    
    private Collection<CompiledRegExPattern> getRegExPatterns()
    {
        if(m_regExPatterns == null)
            m_regExPatterns = new ArrayList<CompiledRegExPattern>(10);
            
        return m_regExPatterns;
    }


    private void matchRegEx(final CharSequence text, final PatternOccurrences patternOccurrences)
    {
        for(CompiledRegExPattern compiledRegExPattern : m_regExPatterns)
        {
            final Matcher matcher = compiledRegExPattern.getCompiledPattern().matcher(text);
            // The first find is handled separately so that the series count rises once per pattern
            // with any find. This happens even when validation rejects every match.
            if(matcher.find())
            {
                PatternAtomImpl atomPattern = compiledRegExPattern.getAtomPattern();
                // The validator sees the whole matched text.
                if(!atomPattern.hasPatternValidation ||
                    atomPattern.getValidator().acceptRegExp(matcher.group()))
                {
                    patternOccurrences.addPatternOccurrence(new PatternOccurrence(matcher.start(), atomPattern));
                }

                // find resumes at the end of the previous match, so overlapping matches of the
                // same pattern are not reported. For example, "ff{1,20}" on "fff" yields one
                // occurrence.
                while(matcher.find())
                {
                    atomPattern = compiledRegExPattern.getAtomPattern();
                    if(atomPattern.hasPatternValidation &&
                        !atomPattern.getValidator().acceptRegExp(matcher.group()))
                    {
                        continue;
                    }

                    patternOccurrences.addPatternOccurrence(new PatternOccurrence(matcher.start(), atomPattern));
                }
                
                m_patternOccurrenceSeriesCount++;
            }
        }               
    }


    private void matchMasks(final CharSequence text, final PatternOccurrences patternOccurrences)
    {
        final MaskMatcher matcher = m_maskPattern.getMatcher(text);
        if(matcher.find())
        {
            // The cast expects every mask pattern id to be a PatternAtomImpl. PatternCompiler
            // registers each mask pattern with its atom.
            PatternAtomImpl pbe = (PatternAtomImpl)matcher.getPatternId();
            if(!pbe.hasPatternValidation ||
                pbe.getValidator().acceptRegExp(text.subSequence(matcher.getStartIndex(), matcher.getEndIndex()).
                toString()))
            {
                patternOccurrences.addPatternOccurrence(new PatternOccurrence(matcher.getStartIndex(), pbe));
            }

            while(matcher.find())
            {
                pbe = (PatternAtomImpl)matcher.getPatternId();
                if(pbe.hasPatternValidation &&
                    !pbe.getValidator().acceptRegExp(text.subSequence(matcher.getStartIndex(), matcher.getEndIndex()).
                    toString()))
                {
                    continue;
                }

                patternOccurrences.addPatternOccurrence(new PatternOccurrence(matcher.getStartIndex(), pbe));
            }

            // All mask patterns together count as one source.
            m_patternOccurrenceSeriesCount++;
        }
    }

}
