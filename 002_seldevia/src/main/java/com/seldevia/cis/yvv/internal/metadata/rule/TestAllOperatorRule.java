/*
 * Checks that AllOperatorRule collects the values of every sub-rule over the same zone and merges
 * values whose text is equal.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;
import java.util.Arrays;

/**
 * A test suite for the {@link AllOperatorRule} class.
 */
public class TestAllOperatorRule extends YvvTestCase
{
	public void testMulti() throws MetadataExtractionException
	{
		final MERule aOrRule = MERuleUtil.createRegexMatchRule("(aa)|(cc)", 0, Integer.MAX_VALUE);
		final MERule bRule = MERuleUtil.createRegexMatchRule("bb", 0, Integer.MAX_VALUE);
		final MERule rule = new AllOperatorRule(Arrays.asList(aOrRule, bRule));

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("aa bb aa cc");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MEContext context = new MEContext(null);

		final MERuleResult result = rule.process(target, context);

		assertEquals("count", 3, result.getValueCount());
		// In "aa bb aa cc", aa is at 0-2 and 6-8, bb at 3-5 and cc at 9-11. Both aa hits share one
		// value, and the first sub-rule's values come before bb, which makes three values.
		assertEquals("value", "[aa{0-2,6-8}, cc{9-11}, bb{3-5}]", result.getValues().toString());
	}
}
