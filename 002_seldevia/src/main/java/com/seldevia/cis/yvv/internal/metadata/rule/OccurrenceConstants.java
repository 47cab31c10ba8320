package com.seldevia.cis.yvv.internal.metadata.rule;

interface OccurrenceConstants
{
    /**
     * Occurrences are counted from zero, so 0 is the first match.
     */
    public static final int FIRST_OCCURRENCE = 0;
    
    // Sentinel value for the last occurrence
    public static final int LAST_OCCURRENCE = Integer.MAX_VALUE;
}
