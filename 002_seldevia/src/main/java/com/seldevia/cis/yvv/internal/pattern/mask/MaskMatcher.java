package com.seldevia.cis.yvv.internal.pattern.mask;

/**
 * Pattern matcher.
 *
 */
public interface MaskMatcher
{
    /**
     * Attempts to find the next subsequence of the input sequence that matches the pattern.
     *
     * @return {@code true} in case of success
     */
    public boolean find();

    /**
     * Returns the start index of the previous match.
     *
     * @return The index of the first character matched
     */
    public int getStartIndex();

    /**
     * Returns the end index of the previous match.  The index returned is the
     * index of the last character matched, plus one.
     *
     * @return The index of the last character matched, plus one
     */
    public int getEndIndex();

    /**
     * Returns the pattern identifier of the previous match.
     *
     * @return The pattern identifier
     */
    public Object getPatternId();
}
