package com.seldevia.cis.yvv.internal.pattern.mask;

/**
 * UNIX like masks pattern
 *
 */
public interface MaskPattern
{
    /**
     * Creates a matcher that will match the given input against this pattern.
     *
     * @param   input
     *          The character sequence to be matched
     *
     * @return  A new matcher for this pattern
     */
    public MaskMatcher getMatcher(CharSequence input);
}
