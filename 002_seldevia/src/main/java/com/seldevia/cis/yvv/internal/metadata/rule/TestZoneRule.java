/*
 * Checks that ZoneRule limits its sub-rule to a character range of the zone and that hits keep
 * their absolute positions. It also covers ranges that reach past the end of the text.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;

/**
 * A test suite for the {@link ZoneRule} class.
 */
public class TestZoneRule extends YvvTestCase
{
	public void testZone() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		final ZoneRule rule = new ZoneRule(10, 20, subRule);

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("aa aa aa xx aa aa xx xx aa aa");
		final TextZone target = new TextZone(buffer, 0 , buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("result count", 1, result.getValueCount());
		// The range 10-20 holds aa at 12-14 and 15-17; aa at 6-8 ends before 10, and xx fills
		// 18-20.
		assertEquals("value", "[aa{12-14,15-17}]", result.getValues().toString());
	}

	public void testPartiallyOut() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa");
		final ZoneRule rule = new ZoneRule(10, 100, subRule);

		final CharBuffer buffer = CharBuffer.allocate(20);
		buffer.append("aa xx xx xx xx aa");
		final TextZone target = new TextZone(buffer, 0 , buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		assertEquals("result count", 1, result.getValueCount());
		// The 20-char buffer ends before 100, yet the range is still used up to the end of the
		// text. So aa at 15-17 is found and aa at 0-2 is not.
		assertEquals("value", "[aa{15-17}]", result.getValues().toString());
	}

	public void testOut() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa");
		final ZoneRule rule = new ZoneRule(100, 200, subRule);

		final CharBuffer buffer = CharBuffer.allocate(20);
		buffer.append("aa xx xx xx xx aa");
		final TextZone target = new TextZone(buffer, 0 , buffer.limit());

		final MERuleResult result = rule.process(target, new MEContext(null));

		// A range starting at 100 lies wholly past the 20-char buffer, which gives
		// MERuleResult.NULL.
		assertSame("no result", MERuleResult.NULL, result);
	}
}
