/*
 * Checks that ConcatOperatorRule joins its sub-rules' values with a separator, in sub-rule order.
 * The result is one value that carries all their positions, and NULL comes back when nothing
 * matches.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * A test suite for the {@link ConcatOperatorRule} class.
 */
public class TestConcatOperatorRule extends YvvTestCase
{
	public void testSimpleConcat() throws MetadataExtractionException
	{
		final MERule firstRule = MERuleUtil.createRegexMatchRule("first");
		final MERule secondRule = MERuleUtil.createRegexMatchRule("second");
		final ConcatOperatorRule rule = new ConcatOperatorRule(Arrays.asList(firstRule, secondRule), "_");

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("bla blah first bla second blah bla");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("count", 1, result.getValueCount());
		// first is at 9-14 and second at 19-25, so the joined text is first_second with both
		// ranges.
		assertEquals("value", "[first_second{9-14,19-25}]", result.getValues().toString());
	}

	public void testMultipleConcat() throws MetadataExtractionException
	{
		final MERule aRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		final MERule bRule = MERuleUtil.createRegexMatchRule("bb", 0, Integer.MAX_VALUE);
		final ConcatOperatorRule rule = new ConcatOperatorRule(Arrays.asList(aRule, bRule), "_");

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("aa cc bb aa cc bb");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("count", 1, result.getValueCount());
		// In "aa cc bb aa cc bb", aa is at 0-2 and 9-11 and bb at 6-8 and 15-17. Each sub-rule's
		// hits fold into one value, so the text is aa_bb and its positions list all aa ranges
		// before all bb ranges.
		assertEquals("value", "[aa_bb{0-2,9-11,6-8,15-17}]", result.getValues().toString());
	}

	public void testNoResult() throws MetadataExtractionException
	{
		final MERule firstRule = MERuleUtil.createRegexMatchRule("first");
		final MERule secondRule = MERuleUtil.createRegexMatchRule("second");
		final ConcatOperatorRule rule = new ConcatOperatorRule(Arrays.asList(firstRule, secondRule), "_");

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("there is no matching word in this text");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		// assertSame requires the shared MERuleResult.NULL instance, not just any empty result.
		assertSame("no result", MERuleResult.NULL, result);
	}
}
