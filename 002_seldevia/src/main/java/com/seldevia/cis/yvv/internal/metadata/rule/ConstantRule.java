/*
 * Produces a fixed string as a metadata result, whatever the target text: doProcess wraps the
 * stored value in a source that has no text positions and a fresh trace from the context, and
 * printFields shows the value in quotes.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;
import com.seldevia.cis.yvv.metadata.MetadataExtractionTrace;

import java.util.Collections;
import java.util.List;

/**
 * A Rule that returns a constant.
 */
class ConstantRule extends MERule {
	private final String m_value;

	/**
	 * Constructs a ConstantRule with a value.
	 * @param value the constant value
	 */
	ConstantRule(String value) {
		m_value = value;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone target, MEContext context) {
		MetadataExtractionTrace trace = context.createTrace();
		// The position list is empty because a constant does not come from any span of the
		// document text.
		List<AnalysisResultPosition> positions = Collections.emptyList();
		ExtractedMetadataSource source = new ExtractedMetadataSource(positions, trace);
		ExtractedMetadataValue value = ExtractedMetadataValueFactory.createValue(m_value, source);
		// When the factory yields null for this value, the rule reports MERuleResult.NULL instead
		// of a result wrapping null.
		return value == null ? MERuleResult.NULL : new MERuleResult(value);
	}

    /* 
     * @see com.seldevia.cis.yvv.internal.metadata.rule.MERule#printFields(int, StringBuilder)
     */
    protected void printFields(int indent, StringBuilder printOutput)
    {
        printOutput.append(" m_value=\"").append(m_value).append('"');
    }
}
