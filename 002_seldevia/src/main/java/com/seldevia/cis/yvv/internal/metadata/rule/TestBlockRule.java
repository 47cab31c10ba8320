/*
 * Checks that BlockRule runs its sub-rule only on text that lies between a start match and an end
 * match. The cases cover single and multiple blocks, case sensitivity, and line anchors as
 * delimiters. Positions are absolute offsets in the buffer.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;

/**
 * A test suite for the {@link BlockRule} class.
 */
public class TestBlockRule extends YvvTestCase
{
	public void testSelectSingleBlock() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		// The three-argument overload is expected to use only the first block. Start is at 15-20
		// and end at 33-36, so only aa at 21-23 and 27-29 count; the aa hits before, between and
		// after the blocks are left out.
		final BlockRule rule = MERuleUtil.createRegexBlockRule("start", "end", subRule);

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("aa bb aa bb aa start aa bb aa bb end aa bb aa bb start aa bb aa end");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MEContext context = new MEContext(null);

		final MERuleResult result = rule.process(target, context);

		assertEquals("result count", 1, result.getValueCount());
		assertEquals("value", "[aa{21-23,27-29}]", result.getValues().toString());
	}

	public void testSelectMultipleBlock() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		// With bounds 0 to Integer.MAX_VALUE, the second block (start at 49-54, end at 64-67) adds
		// aa at 55-57 and 61-63. All four hits stay merged into one value.
		final BlockRule rule = MERuleUtil.createRegexBlockRule("start", "end", 0, Integer.MAX_VALUE, subRule);

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("aa bb aa bb aa start aa bb aa bb end aa bb aa bb start aa bb aa end");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MEContext context = new MEContext(null);

		final MERuleResult result = rule.process(target, context);

		assertEquals("result count", 1, result.getValueCount());
		assertEquals("value", "[aa{21-23,27-29,55-57,61-63}]", result.getValues().toString());
	}

	public void testIgnoreCase() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		final BlockRule rule1 = MERuleUtil.createRegexBlockRule("start", false, "end", false, false, 0, Integer.MAX_VALUE, subRule);
		// The two rules differ only in the fifth argument. With it true, START...END at 16-28 also
		// counts as a block and adds aa at 22-24, while aa at 13-15 lies between blocks in both
		// cases.
		final BlockRule rule2 = MERuleUtil.createRegexBlockRule("start", false, "end", false, true, 0, Integer.MAX_VALUE, subRule);

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("start aa end aa START aa END");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MERuleResult result1 = rule1.process(target, new MEContext(null));
		final MERuleResult result2 = rule2.process(target, new MEContext(null));

		assertEquals("sensitive result count", 1, result1.getValueCount());
		assertEquals("sensitive value", "[aa{6-8}]", result1.getValues().toString());
		assertEquals("insensitive result count", 1, result2.getValueCount());
		assertEquals("insensitive value", "[aa{6-8,22-24}]", result2.getValues().toString());
	}

	public void testLineRule() throws MetadataExtractionException
	{
		final MERule subRule = MERuleUtil.createRegexMatchRule("aa", 0, Integer.MAX_VALUE);
		final BlockRule startRule = MERuleUtil.createRegexBlockRule("^", "separator", subRule);
		final BlockRule EndRule = MERuleUtil.createRegexBlockRule("separator", "$", subRule);
		// Relies on ^ and $ matching at line breaks. The middle line runs from 14 to the newline
		// at 41 and separator sits at 23-32, so aa at 20-22 falls before it and aa at 33-35 after
		// it.
		final BlockRule rule = MERuleUtil.createRegexBlockRule("^", false, "$", false, false, 0, Integer.MAX_VALUE, subRule);

		final CharBuffer buffer = CharBuffer.allocate(500);
		buffer.append("ignored line \n word aa separator aa word \n ignored line");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		final MERuleResult result1 = startRule.process(target, new MEContext(null));
		final MERuleResult result2 = EndRule.process(target, new MEContext(null));
		final MERuleResult result3 = rule.process(target, new MEContext(null));

		assertEquals("first line part", "[aa{20-22}]", result1.getValues().toString());
		assertEquals("last line part", "[aa{33-35}]", result2.getValues().toString());
		assertEquals("whole line", "[aa{20-22,33-35}]", result3.getValues().toString());
	}
}
