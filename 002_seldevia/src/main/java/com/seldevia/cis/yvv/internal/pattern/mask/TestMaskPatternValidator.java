/*
 * Checks two static predicates of MaskPatternValidator against sample strings. isMaskPattern
 * decides whether a string is written in the mask syntax, and isFastMaskPattern accepts a narrower
 * subset of it. Both are called directly, with no instance or setup.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import com.seldevia.cis.utiltest.YvvTestCase;

public class TestMaskPatternValidator extends YvvTestCase
{

    public TestMaskPatternValidator()
    {
    }

    /**
     * Accepted strings use literals, a hyphen, \d, \l, a bare dot, and escaped dot, brackets and
     * parentheses. Rejected strings contain other escapes such as \n, \D or \b, or unescaped regex
     * operators: brackets, parentheses, +, *, ?, braces, ^ or $.
     */
    public void testIsMaskPattern() throws Exception
    {
        assertTrue(MaskPatternValidator.isMaskPattern("abc"));
        assertTrue(MaskPatternValidator.isMaskPattern("ab-c"));
        assertTrue(MaskPatternValidator.isMaskPattern("abc\\d"));
        assertTrue(MaskPatternValidator.isMaskPattern("abc\\l"));
        assertTrue(MaskPatternValidator.isMaskPattern("abc\\["));
        assertTrue(MaskPatternValidator.isMaskPattern("abc\\[d\\]"));
        assertTrue(MaskPatternValidator.isMaskPattern("\\[d"));
        assertTrue(MaskPatternValidator.isMaskPattern("a\\(b\\)"));
        assertTrue(MaskPatternValidator.isMaskPattern("abc."));
        assertTrue(MaskPatternValidator.isMaskPattern("abc\\."));
        assertTrue(MaskPatternValidator.isMaskPattern("\\d\\d\\d-\\d\\d-\\d\\d\\d\\d"));

        assertFalse(MaskPatternValidator.isMaskPattern("abc\\n"));
        assertFalse(MaskPatternValidator.isMaskPattern("[abc]"));
        assertFalse(MaskPatternValidator.isMaskPattern("a[bc]d"));
        assertFalse(MaskPatternValidator.isMaskPattern("a+b"));
        assertFalse(MaskPatternValidator.isMaskPattern("a*b"));
        assertFalse(MaskPatternValidator.isMaskPattern("a?b"));
        assertFalse(MaskPatternValidator.isMaskPattern("a{b}"));
        assertFalse(MaskPatternValidator.isMaskPattern("a(b)"));
        assertFalse(MaskPatternValidator.isMaskPattern("ab$"));
        assertFalse(MaskPatternValidator.isMaskPattern("^ab"));
        assertFalse(MaskPatternValidator.isMaskPattern("Highly Confidential \\D"));
        assertFalse(MaskPatternValidator.isMaskPattern("(\\d+\\*\\(\\d+\\+\\d+\\))"));
        assertFalse(MaskPatternValidator.isMaskPattern("d[^u]"));
        assertFalse(MaskPatternValidator.isMaskPattern("\\b[0-9]{5}(?:-[0-9]{4})?\\b"));
    }

    /**
     * Accepted cases are literal text, a hyphen, \. or \d after letters. Cases using \l, a bare
     * dot, or \d next to a literal digit, as in 1\d\d and \d\d2, are rejected.
     */
    public void testIsFastMaskPattern() throws Exception
    {
        assertTrue(MaskPatternValidator.isFastMaskPattern("abc"));
        assertTrue(MaskPatternValidator.isFastMaskPattern("ab-c"));
        assertTrue(MaskPatternValidator.isFastMaskPattern("abc\\d\\d"));
        assertTrue(MaskPatternValidator.isFastMaskPattern("abc\\."));

        assertFalse(MaskPatternValidator.isFastMaskPattern("abc\\l"));
        assertFalse(MaskPatternValidator.isFastMaskPattern("1\\d\\d"));
        assertFalse(MaskPatternValidator.isFastMaskPattern("\\d\\d2"));
        assertFalse(MaskPatternValidator.isFastMaskPattern("abc."));        
    }

}
