/*
 * Checks MatchRule built from regular expressions: a single match, and many matches when the upper
 * bound is Integer.MAX_VALUE. It also covers a sub-rule applied inside the outer match, no match,
 * and case folding. Expected positions are end-exclusive offsets into the buffer.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;

/**
 * A test suite for the {@link MatchRule} class.
 */
public class TestPatternRule extends YvvTestCase
{
	/**
	 * Simple test with a basic pattern
	 * @throws MetadataExtractionException
	 */
	public void testSimpleMatch() throws MetadataExtractionException
	{
		final CharBuffer buffer = CharBuffer.allocate(26);
		buffer.append("abcdefghijklmnopqrstuvwxyz");
		// The buffer is allocated with exactly 26 chars, so its capacity bounds the zone to the
		// alphabet.
		final TextZone target = new TextZone(buffer, 0, buffer.capacity());

		final MatchRule rule = MERuleUtil.createRegexMatchRule("abcd");
		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("result count", 1, result.getValueCount());
		assertEquals("value", "[abcd{0-4}]", result.getValues().toString());
	}

	/**
	 * Test an unlimited pattern with multiple results
	 * @throws MetadataExtractionException
	 */
	public void testMultipleMatch() throws MetadataExtractionException
	{
		final CharBuffer buffer = CharBuffer.allocate(400);
		buffer.append("banana is better than ananas");
		final TextZone target = new TextZone(buffer, 0, buffer.capacity());

		final MatchRule rule = MERuleUtil.createRegexMatchRule("\\w*anana\\w*", 0, Integer.MAX_VALUE);
		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("result count", 2, result.getValueCount());
		// \\w*anana\\w* stretches each hit to whole words, giving banana at 0-6 and ananas at
		// 22-28; no other word contains anana.
		assertEquals("value", "[banana{0-6}, ananas{22-28}]", result.getValues().toString());
	}

	/**
	 * Test constraints on sub-rule
	 * @throws MetadataExtractionException
	 */
	public void testSubRule() throws MetadataExtractionException
	{
		final MatchRule subRule = MERuleUtil.createRegexMatchRule("m.o");
		// The outer pattern matches cd through xy at 2-25, and the sub-rule then finds mno inside
		// it. The result holds only the sub-rule's value, at its absolute position 12-15.
		final MatchRule rule = MERuleUtil.createRegexMatchRule("cd.*xy", 0, 0, subRule);

		final CharBuffer buffer = CharBuffer.allocate(26);
		buffer.append("abcdefghijklmnopqrstuvwxyz");
		final TextZone target = new TextZone(buffer, 0, buffer.capacity());

		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("result count", 1, result.getValueCount());
		assertEquals("value", "[mno{12-15}]", result.getValues().toString());
	}

	/**
	 * Test a no-match
	 * @throws MetadataExtractionException
	 */
	public void testNoMatch() throws MetadataExtractionException
	{
		final String pattern = "abcd";
		final CharBuffer buffer = CharBuffer.allocate(50);
		buffer.append("CIS rocks !");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MatchRule rule = MERuleUtil.createRegexMatchRule(pattern);

		final MERuleResult result = rule.process(target, new MEContext(null));

		// When nothing matches, the rule returns the shared MERuleResult.NULL instance.
		assertSame("no match", MERuleResult.NULL, result);
	}

	/**
	 * Test case insensitivity
	 * @throws MetadataExtractionException
	 */
	public void testIgnoreCase() throws MetadataExtractionException
	{
		final String pattern = "great";
		final CharBuffer buffer = CharBuffer.allocate(50);
		buffer.append("That's GrEAt !");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MatchRule rule1 = MERuleUtil.createRegexMatchRule(pattern, false, 0, 0, null);
		// The rules differ only in the second argument. Only with it true does great match GrEAt,
		// and the case-sensitive rule yields zero values.
		final MatchRule rule2 = MERuleUtil.createRegexMatchRule(pattern, true, 0, 0, null);

		final MERuleResult result1 = rule1.process(target, new MEContext(null));
		final MERuleResult result2 = rule2.process(target, new MEContext(null));

		assertEquals("sensitive", 0, result1.getValueCount());
		assertEquals("insensitive", 1, result2.getValueCount());
	}
}
