package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * A condition which is true if all sub-conditions are true.
 */
class AndCondition extends BooleanOperatorCondition {
	AndCondition(Condition[] subConditions) {
		super(subConditions);
	}

	/**
	 * {@inheritDoc}
	 */
	boolean isTrue(MEContext context) throws MetadataExtractionException {
		// Stops at the first false sub-condition, so the later ones are not evaluated.
		for (Condition subCondition : getSubConditions())
			if (!subCondition.isTrue(context))
				return false;
		return true;
	}
}
