package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * A condition that tests the existence of a property or metadata.
 */
class ExistsCondition extends ValueCondition {
	/**
	 * Constructs an ExistsCondition with a name.
	 * @param name the name of the tested values
	 * @param nameType defines if the name is the name of an extracted metadata or of an document property
	 */
	ExistsCondition(String name, ValueCondition.ValueSource nameType) {
		super(name, nameType);
	}

	/**
	 * {@inheritDoc}
	 */
	boolean isTrue(MEContext context) throws MetadataExtractionException {
		String[] values = getValues(context);
		// A null value array and an empty one both count as not existing.
		return (values != null && values.length > 0);
	}
}
