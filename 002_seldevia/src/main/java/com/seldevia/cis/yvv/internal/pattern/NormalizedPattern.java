package com.seldevia.cis.yvv.internal.pattern;

import com.seldevia.cis.yvv.internal.taxo.impl.PatternAtomImpl;
import com.seldevia.cis.yvv.util.TextStripper;

/**
 * Performs transformation of regular expressions to more efficient but close
 * ones so that the resulting transformed expression is used for pattern matching
 * instead of the original expression. 
 */
class NormalizedPattern
{
    /**
     * Maximal number of repetition.
     * @see #REPETITION_ZERO_OR_MORE_TIMES
     * @see #REPETITION_ONE_OR_MORE_TIMES
     */
    private static final int REPETITION_MAX_TIMES = 20;

    /**
     * Used instead of '*'.
     */
    protected static final String REPETITION_ZERO_OR_MORE_TIMES = "{0," + REPETITION_MAX_TIMES + '}';
    
    /**
     * Used instead of '+'.
     */
    protected static final String REPETITION_ONE_OR_MORE_TIMES = "{1," + REPETITION_MAX_TIMES + '}';
    
    /**
     * YVV pattern atom to normalize.
     */
    private PatternAtomImpl m_atomPattern;

    /**
     * Associated normalized pattern.
     */
    private String m_normalizedPattern; 
  

    /**
     * Constructs normalized pattern version.
     */
    NormalizedPattern(final PatternAtomImpl pattern)
    {
        m_atomPattern = pattern;
        m_normalizedPattern = normalizePattern(m_atomPattern.getPattern(),
                m_atomPattern.isCaseSensitive());
    }
    

    /**
     * Returns associated original pattern atom.
     */
    public PatternAtomImpl getAtomPattern()
    {
        return m_atomPattern;
    }
    
    
    /**
     * Returns normalized pattern.
     */  
    public String getNormalizedPattern()
    {
        return m_normalizedPattern;
    }


    /**
     * Returns debuggable text presentation.
     */
    public String toString()
    {
        return m_atomPattern.getName() + '=' + m_normalizedPattern;
    }
    
    
    /**
     * Normalizes the original pattern.
     */
    private static String normalizePattern(final String pattern, final boolean caseSensitive)
    {
        // Only case-insensitive atoms pass through TextStripper.strip.
        String normalizedPattern = caseSensitive ? pattern : toLowerCasePattern(pattern); 
        
        // Groups become non-capturing, because matching only reads the whole match through
        // group(). A group that already starts with "(?", such as "(?:", a lookaround or an inline
        // flag, is left alone.
        normalizedPattern = replaceNonEscaped(normalizedPattern, "(", "(?:");
        // Unbounded repetition is capped at REPETITION_MAX_TIMES. For example, "(-[a-z])+" becomes
        // "(?:-[a-z]){1,20}".
        normalizedPattern = replaceNonEscaped(normalizedPattern, "*", REPETITION_ZERO_OR_MORE_TIMES);
        normalizedPattern = replaceNonEscaped(normalizedPattern, "+", REPETITION_ONE_OR_MORE_TIMES);
        
        return normalizedPattern;
    }

    
    /**
     * Converts pattern to lower case.
     * This is needed to do only for case-insensitive patterns.
     */
    private static String toLowerCasePattern(final String pattern)
    {
        StringBuilder lowerCasePatternBuffer = new StringBuilder(pattern.length());
        final int patternLength = pattern.length();
        boolean escapedChar = false;
        // A character that follows a backslash is copied unchanged, so "\D" is not stripped into a
        // different escape. An escaped backslash clears the flag again.
        for(int i = 0; i < patternLength; i++)
        {
            char c = pattern.charAt(i);
            if(!escapedChar)
            {
    			if(c == '\\')
    				escapedChar = true;
    			else
    				c = TextStripper.strip(c);
            }
            else
            	escapedChar = false;

            lowerCasePatternBuffer.append(c);
        }
        return lowerCasePatternBuffer.toString();
    }

    
    /**
     * Replaces non-escaped occurrences of the specified character with
     * specified new string.
     */
    private static String replaceNonEscaped(
        final String source, final String toReplace, final String replacement)
    {
        final int toReplaceLength = toReplace.length();
        // If the replacement begins with the searched text, any occurrence already followed by the
        // replacement's next character is skipped. This keeps "(?:" from turning into "(?:?:" and
        // "(?=" into "(?:?=".
        final boolean shouldCheckReplacement = replacement.startsWith(toReplace);

        StringBuilder resultBuffer = new StringBuilder(source.length());
        int lastIndex = 0;
        int index = source.indexOf(toReplace);
        while(index != -1)
        {
            final int afterToReplaceIndex = index + toReplaceLength;

            // An occurrence preceded by a backslash, or inside a character class, is kept
            // literally. For example, "a\+b" stays "a\+b" and "[+-]" stays "[+-]".
            if((index == 0 || source.charAt(index - 1) != '\\') && !isInCharacterClass(source, index))
            {
                if(!shouldCheckReplacement ||
                    !source.startsWith(replacement.substring(0, toReplaceLength + 1), index))
                {
                    resultBuffer.append(source, lastIndex, index);
                    resultBuffer.append(replacement);

                    lastIndex = afterToReplaceIndex;
                }
            }

            // The search resumes after the occurrence, whether or not it was replaced.
            index = source.indexOf(toReplace, afterToReplaceIndex);
        }

        // lastIndex stays 0 only when nothing was replaced, because any replacement moves it past
        // index 0. In that case the source is returned without copying.
        if(lastIndex == 0)
            return source;

        resultBuffer.append(source, lastIndex, source.length());
        return resultBuffer.toString();
    }


    /**
     * Tells whether the character at the given index is inside a character class, such as the
     * "+" of "[+-]", where it stands for itself.
     */
    private static boolean isInCharacterClass(final String source, final int index)
    {
        int depth = 0;
        for(int i = 0; i < index; i++)
        {
            final char c = source.charAt(i);
            if(c == '\\')
                i++;
            else if(c == '[')
                depth++;
            else if(c == ']' && depth > 0)
                depth--;
        }
        return depth > 0;
    }
    
}
