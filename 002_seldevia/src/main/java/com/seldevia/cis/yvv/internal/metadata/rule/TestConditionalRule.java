/*
 * Checks that ConditionalRule tests its condition against the document properties held by the
 * metadata set and runs the then rule when the condition holds.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.nio.CharBuffer;

/**
 * A test suite for the {@link ConditionalRule} class.
 */
public class TestConditionalRule extends YvvTestCase
{
	public void testCondition() throws MetadataExtractionException
	{
		final MERule thenRule = MERuleUtil.createRegexMatchRule("first");
		final MERule elseRule = MERuleUtil.createRegexMatchRule("second");
		final Condition condition = new ContainsCondition("test", ValueCondition.ValueSource.DOC_PROPERTY, "toto", false);
		final ConditionalRule rule = new ConditionalRule(condition, thenRule, elseRule);

		// Document content
		final CharBuffer buffer = CharBuffer.allocate(100);
		buffer.append(" first     second ");
		final TextZone target = new TextZone(buffer, 0, buffer.limit());

		// Metadata set for doc properties
		final DocInfo docInfo = new DocInfo("id", "name", null);
		// The property value __toto__ contains toto, so the ContainsCondition on property test is
		// true.
		docInfo.getProperties().put("test", "__toto__");
		// The condition reads the property through this metadata set, once it is wrapped in the
		// context.
		final DocMetadataSet set = new DocMetadataSet(docInfo);

		// Test with condition true
		final MERuleResult result = rule.process(target, new MEContext(set, true));

		assertEquals("count", 1, result.getValueCount());
		// Only the then rule ran: first is found at 1-6, and second at 11-17 is not reported.
		assertEquals("value", "[first{1-6}]", result.getValues().toString());
	}
}
