package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.util.List;

/**
 * Operator rule that returns the first result value that is not null. If all sub-results are null, then the result is also null.
 */
class FirstOperatorRule extends MEOperatorRule {
	FirstOperatorRule(List<MERule> subRules) {
		super(subRules);
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone textZone, MEContext context) throws MetadataExtractionException {
		// Sub-rules after the first non-NULL result are not run, so list order sets priority.
		for (MERule rule : getSubRules()) {
			MERuleResult result = rule.process(textZone, context);
			if (result != MERuleResult.NULL)
				return result;
		}
		return MERuleResult.NULL;
	}
}
