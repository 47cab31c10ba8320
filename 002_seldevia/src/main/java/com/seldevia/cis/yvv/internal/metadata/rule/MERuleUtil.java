/*
 * Factory overloads for regex-based MatchRule and BlockRule objects; each shorter overload fills
 * in defaults and delegates to a longer one, ending in the overload that builds the RegexFinder
 * objects. The defaults are no sub-rule, case-sensitive matching and the occurrence range
 * FIRST_OCCURRENCE to FIRST_OCCURRENCE, which processes only the first match. For blocks, both the
 * start and end matches are included in the block by default.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

class MERuleUtil
{
    static MatchRule createRegexMatchRule(String regex)
    {
        return createRegexMatchRule(regex, null);
    }
    
    static MatchRule createRegexMatchRule(String regex, MERule subRule)
    {
        // With the range 0 to 0, createRegexMatchRule("x") yields a MatchRule over
        // RegexFinder("x", false) that processes only the first match and has no sub-rule.
        return createRegexMatchRule(regex, OccurrenceConstants.FIRST_OCCURRENCE,
            OccurrenceConstants.FIRST_OCCURRENCE, subRule);
    }

    static MatchRule createRegexMatchRule(String regex, 
        int firstOccurrence, int lastOccurrence)
    {
        return createRegexMatchRule(regex, firstOccurrence, lastOccurrence, null);
    }
    
    static MatchRule createRegexMatchRule(String regex, 
        int firstOccurrence, int lastOccurrence, MERule subRule)
    {
        return createRegexMatchRule(regex, false, firstOccurrence, lastOccurrence, subRule);
    }

    /**
     * This overload and the last block overload are the only ones that create finders; every other
     * overload ends in one of them.
     */
    static MatchRule createRegexMatchRule(String regex, boolean ignoreCase,
            int firstOccurrence, int lastOccurrence, MERule subRule)
    {
        return new MatchRule(new RegexFinder(regex, ignoreCase), firstOccurrence, 
            lastOccurrence, subRule);
    }
    
    static BlockRule createRegexBlockRule(String startRegex, String endRegex)
    {
        return createRegexBlockRule(startRegex, endRegex, (MERule)null);
    }

    static BlockRule createRegexBlockRule(String startRegex, String endRegex, MERule subRule)
    {
        return createRegexBlockRule(startRegex, endRegex, OccurrenceConstants.FIRST_OCCURRENCE,
            OccurrenceConstants.FIRST_OCCURRENCE, subRule);
    }

    static BlockRule createRegexBlockRule(String startRegex, String endRegex, 
        int firstOccurrence, int lastOccurrence, MERule subRule)
    {
        return createRegexBlockRule(startRegex, true, endRegex, true, 
            firstOccurrence, lastOccurrence, subRule);
    }

    static BlockRule createRegexBlockRule(String startRegex, boolean includeStart, 
        String endRegex, boolean includeEnd, 
        int firstOccurrence, int lastOccurrence, MERule subRule)
    {
        return createRegexBlockRule(startRegex, includeStart, endRegex, includeEnd, false,
            firstOccurrence, lastOccurrence, subRule);
    }

    static BlockRule createRegexBlockRule(String startRegex, boolean includeStart, 
        String endRegex, boolean includeEnd, boolean ignoreCase,
        int firstOccurrence, int lastOccurrence, MERule subRule)
    {
        // The start and end finders share the same ignoreCase flag, so the two cannot differ.
        return new BlockRule(new RegexFinder(startRegex, ignoreCase), includeStart, 
            new RegexFinder(endRegex, ignoreCase), includeEnd,
            firstOccurrence, lastOccurrence, subRule);
    }
}
