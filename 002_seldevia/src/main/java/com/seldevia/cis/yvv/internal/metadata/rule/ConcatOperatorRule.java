package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An operator rule that combines the values of several sub-rules into a single metadata value. The positions of all input values
 * are collected into the source of the result value.
 */
class ConcatOperatorRule extends MEOperatorRule {
	private final String m_separator;

	/**
	 * Constructs a ConcatOperatorRule
	 * @param subRules the sub-rules
	 * @param separator a string inserted between input metadata values in the concatenated result value, or null to not use a separator
	 */
	ConcatOperatorRule(List<MERule> subRules, String separator) {
		super(subRules);
		m_separator = separator;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone target, MEContext context) throws MetadataExtractionException {
		// noResult records whether any sub-rule matched, which is not the same as whether any
		// value was appended. A match with no values still goes on to createValue with an empty
		// string.
		boolean noResult = true;
		StringBuilder builder = new StringBuilder();
		boolean firstValue = true;
		List<AnalysisResultPosition> positions = new ArrayList<AnalysisResultPosition>();
		for (MERule rule : getSubRules()) {
			MERuleResult result = rule.process(target, context);
			if (result == MERuleResult.NULL)
				continue;
			noResult = false;
			Collection<ExtractedMetadataValue> values = result.getValues();
			for (ExtractedMetadataValue value : values) {
				String string = value.getValue();
				// The separator goes before every value except the first, also across sub-rules.
				// For example, values a, b and c with separator ", " give "a, b, c".
				if (firstValue || m_separator == null)
					firstValue = false;
				else
					builder.append(m_separator);
				builder.append(string);
				positions.addAll(value.getSource().getPositions());
			}
		}
		if (noResult)
			return MERuleResult.NULL;
		ExtractedMetadataSource source = new ExtractedMetadataSource(positions, context.createTrace());
		ExtractedMetadataValue value = ExtractedMetadataValueFactory.createValue(builder.toString(), source);
		// A null from the factory becomes NULL.
		return value == null ? MERuleResult.NULL : new MERuleResult(value);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" m_separator=\"").append(m_separator).append('"');
		super.printFields(indent, printOutput);
	}
}
