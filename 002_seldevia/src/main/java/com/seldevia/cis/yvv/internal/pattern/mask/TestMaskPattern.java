/*
 * Exercises the mask matcher end to end: each test adds patterns to a MaskPatternCompiler,
 * compiles them into a MaskPattern, gets a MaskMatcher over one input string, and calls find()
 * repeatedly. After each find() it checks the start index and pattern id of the hit, and a final
 * find() returns false. The second argument to addPattern is the id that getPatternId() later
 * reports; every test passes the mask text itself, so a failed assertion names the mask. Hits may
 * overlap, several can share a start index, and every expected sequence lists starts that never
 * decrease.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import com.seldevia.cis.utiltest.YvvTestCase;

/**
 * The assert methods come through YvvTestCase. Each test builds its own compiler, so no state is
 * shared between tests. In the Java literals a doubled backslash gives one backslash, so "a\\da"
 * is the mask text a\da.
 */
public class TestMaskPattern extends YvvTestCase
{

    public TestMaskPattern()
    {
    }

    /**
     * Only plain literal masks are used here. Over "ushers" three hits are expected: she at 1,
     * then he and hers both at 2. "his" never matches because the input has no 'i'. At start 2 the
     * shorter "he" is reported before "hers".
     */
    public void testMatchingStaticMasks() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("he", "he");
        compiler.addPattern("she", "she");
        compiler.addPattern("his", "his");
        compiler.addPattern("hers", "hers");
        MaskPattern pattern = compiler.compile();

        // The matcher keeps its position between find() calls, so the assertions must follow the
        // order in which hits are produced.
        MaskMatcher matcher = pattern.getMatcher("ushers");

        // match "she" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("she", matcher.getPatternId());

        // match "he" from position 2
        assertTrue(matcher.find());
        assertEquals(2, matcher.getStartIndex());
        assertEquals("he", matcher.getPatternId());

        // match "hers" from position 2
        assertTrue(matcher.find());
        assertEquals(2, matcher.getStartIndex());
        assertEquals("hers", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * This test shows \d standing for one digit. In "121aba1ac", \d\d matches "12" at 0 and the
     * overlapping "21" at 1, but not "1a" at 2. At 3, "aba" fails a\da because 'b' is not a digit,
     * while "a1a" at 5 matches it.
     */
    public void testMatchingSymbolicMasksWithoutConflict1() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("a\\da", "a\\da");
        compiler.addPattern("\\d\\d", "\\d\\d");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121aba1ac");

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "a1a" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("a\\da", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * Here the literal mask "a1a" sits beside the symbolic \d\d. Literal "ab" is found at 3 and
     * literal "a1a" at 5 on the same input used in the previous test.
     */
    public void testMatchingSymbolicMasksWithoutConflict2() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("a1a", "a1a");
        compiler.addPattern("\\d\\d", "\\d\\d");
        compiler.addPattern("ab", "ab");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121aba1ac");

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "ab" from position 3
        assertTrue(matcher.find());
        assertEquals(3, matcher.getStartIndex());
        assertEquals("ab", matcher.getPatternId());

        // match "a1a" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("a1a", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * In "1a11b11", a\d\d matches "a11" at 1, and literal "11" at 2 is still reported even though
     * it lies inside that hit. At 4, "b11" is skipped because a\d\d needs a literal 'a', and "11"
     * matches again at 5.
     */
    public void testMatchingSymbolicMasksWithoutConflict3() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("a\\d\\d", "a\\d\\d");
        compiler.addPattern("11", "11");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("1a11b11");

        // match "a11" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("a\\d\\d", matcher.getPatternId());

        // match "11" from position 2
        assertTrue(matcher.find());
        assertEquals(2, matcher.getStartIndex());
        assertEquals("11", matcher.getPatternId());

        // match "11" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("11", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * Mask \d hits every digit of "121ab1ac", which sit at 0, 1, 2 and 5. Mask \d\d also hits at 0
     * and 1, and "1ab" hits at 2. At starts 0 and 1 the one-digit hit comes first, but at start 2
     * the longer "1ab" is expected before \d. So among hits with the same start, the order is not
     * simply by length.
     */
    public void testMatchingSymbolicMasksWithoutConflict4() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("\\d", "\\d");
        compiler.addPattern("1ab", "1ab");
        compiler.addPattern("\\d\\d", "\\d\\d");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121ab1ac");

        // match "1" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d", matcher.getPatternId());

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "2" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "1ab" from position 2
        assertTrue(matcher.find());
        assertEquals(2, matcher.getStartIndex());
        assertEquals("1ab", matcher.getPatternId());

        // match "1" from position 2
        assertTrue(matcher.find());
        assertEquals(2, matcher.getStartIndex());
        assertEquals("\\d", matcher.getPatternId());

        // match "1" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("\\d", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * The input and the first two masks are the same as in the first no-conflict test, plus a\la,
     * which shares a\da's literal ends but differs in its middle class. With \l standing for a
     * letter, "aba" at 3 is now reported under a\la, while "a1a" at 5 stays with a\da.
     */
    public void testMatchingSymbolicMasksWithConflict1() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("a\\da", "a\\da");
        compiler.addPattern("\\d\\d", "\\d\\d");
        compiler.addPattern("a\\la", "a\\la");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121aba1ac");

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "aba" from position 3
        assertTrue(matcher.find());
        assertEquals(3, matcher.getStartIndex());
        assertEquals("a\\la", matcher.getPatternId());

        // match "a1a" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("a\\da", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * A bare dot stands for any single character, so b.b matches "b1b" at 8 in "121aba1ab1b".
     * Neither "ba1" at 4 nor "b1b"-like windows elsewhere occur. Literal "a1a" still matches only
     * at 5.
     */
    public void testMatchingSymbolicMasksWithConflict2() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("a1a", "a1a");
        compiler.addPattern("\\d\\d", "\\d\\d");
        compiler.addPattern("b.b", "b.b");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121aba1ab1b");

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "a1a" from position 5
        assertTrue(matcher.find());
        assertEquals(5, matcher.getStartIndex());
        assertEquals("a1a", matcher.getPatternId());

        // match "b1b" from position 8
        assertTrue(matcher.find());
        assertEquals(8, matcher.getStartIndex());
        assertEquals("b.b", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * In "121a2cba", \d..a matches "121a" at 0 and "2cba" at 4, with its two dots taking a digit
     * and a letter in turn. At 0, the two-character \d\d hit precedes the four-character \d..a
     * hit. Windows at 1 ("21a2") and 2 ("1a2c") fail the final 'a'.
     */
    public void testMatchingSymbolicMasksWithConflict3() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("ba", "ba");
        compiler.addPattern("\\d..a", "\\d..a");
        compiler.addPattern("\\d\\d", "\\d\\d");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("121a2cba");

        // match "12" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "121a" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("\\d..a", matcher.getPatternId());

        // match "21" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\d\\d", matcher.getPatternId());

        // match "2cba" from position 4
        assertTrue(matcher.find());
        assertEquals(4, matcher.getStartIndex());
        assertEquals("\\d..a", matcher.getPatternId());

        // match "ba" from position 6
        assertTrue(matcher.find());
        assertEquals(6, matcher.getStartIndex());
        assertEquals("ba", matcher.getPatternId());

        // match nothing
        assertFalse(matcher.find());
    }

    /**
     * An escaped dot \. matches only a literal '.'. In "1.12131.455641.1111.11111", the long mask
     * matches at 0, 6 and 18. At 13 it fails because the fifth character after the dot is another
     * '.'. Mask 11\.\d1 matches "11.11" at 17, overlapping the hit reported next at 18.
     */
    public void testMatchingSymbolicMasksWithConflict4() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("1\\.\\d\\d\\d\\d\\d", "1\\.\\d\\d\\d\\d\\d");
        compiler.addPattern("11\\.\\d1", "11\\.\\d1");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("1.12131.455641.1111.11111");

        // match "1.12131" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("1\\.\\d\\d\\d\\d\\d", matcher.getPatternId());

        // match "1.45564" from position 6
        assertTrue(matcher.find());
        assertEquals(6, matcher.getStartIndex());
        assertEquals("1\\.\\d\\d\\d\\d\\d", matcher.getPatternId());

        // match "11.11" from position 17
        assertTrue(matcher.find());
        assertEquals(17, matcher.getStartIndex());
        assertEquals("11\\.\\d1", matcher.getPatternId());

        // match "1.11111" from position 18
        assertTrue(matcher.find());
        assertEquals(18, matcher.getStartIndex());
        assertEquals("1\\.\\d\\d\\d\\d\\d", matcher.getPatternId());

        //  match nothing
        assertFalse(matcher.find());
    }

    /**
     * Five masks with dots, \d and \l run over a string whose second half repeats the shape of the
     * first: hits at 0, 1, 1, 3, 3 are mirrored at 7, 8, 8, 11, 11. At start 1, "cd12" (4 chars)
     * comes before "cd123ab" (7 chars).
     */
    public void testMatchingSymbolicMasksWithConflict5() throws Exception
    {
        MaskPatternCompiler compiler = new MaskPatternCompiler();

        compiler.addPattern("...\\d\\d\\d", "...\\d\\d\\d");
        compiler.addPattern("\\l\\l...\\l\\l", "\\l\\l...\\l\\l");
        compiler.addPattern("cd\\d\\d", "cd\\d\\d");
        compiler.addPattern("12..\\lc", "12..\\lc");
        compiler.addPattern("12...c", "12...c");
        MaskPattern pattern = compiler.compile();

        MaskMatcher matcher = pattern.getMatcher("acd123abcd212qszc");

        // match "acd123" from position 0
        assertTrue(matcher.find());
        assertEquals(0, matcher.getStartIndex());
        assertEquals("...\\d\\d\\d", matcher.getPatternId());

        // match "cd12" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("cd\\d\\d", matcher.getPatternId());

        // match "cd123ab" from position 1
        assertTrue(matcher.find());
        assertEquals(1, matcher.getStartIndex());
        assertEquals("\\l\\l...\\l\\l", matcher.getPatternId());

        // match "123abc" from position 3
        assertTrue(matcher.find());
        // Both 12..\lc and 12...c match "123abc" with the same start and length. They are expected
        // in the order they were added to the compiler.
        assertEquals(3, matcher.getStartIndex());
        assertEquals("12..\\lc", matcher.getPatternId());

        // match "123abc" from position 3
        assertTrue(matcher.find());
        assertEquals(3, matcher.getStartIndex());
        assertEquals("12...c", matcher.getPatternId());

        // match "bcd212" from position 7
        assertTrue(matcher.find());
        assertEquals(7, matcher.getStartIndex());
        assertEquals("...\\d\\d\\d", matcher.getPatternId());

        // match "cd21" from position 8
        assertTrue(matcher.find());
        assertEquals(8, matcher.getStartIndex());
        assertEquals("cd\\d\\d", matcher.getPatternId());

        // match "cd212qs" from position 8
        assertTrue(matcher.find());
        assertEquals(8, matcher.getStartIndex());
        assertEquals("\\l\\l...\\l\\l", matcher.getPatternId());

        // match "12qszc" from position 11
        assertTrue(matcher.find());
        assertEquals(11, matcher.getStartIndex());
        assertEquals("12..\\lc", matcher.getPatternId());

        // match "12qszc" from position 11
        assertTrue(matcher.find());
        assertEquals(11, matcher.getStartIndex());
        assertEquals("12...c", matcher.getPatternId());

        //  match nothing
        assertFalse(matcher.find());
    }

}
