package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

/**
 * A condition is true when at least one of the property or metadata values equals an expected string value.
 */
class EqualsCondition extends ValueCondition {
	private final String m_expected;

	private final boolean m_ignoreCase;

	/**
	 * Constructs an EqualsCondition
	 * @param name the name of the tested values
	 * @param nameType defines if the name is the name of an extracted metadata or of an document property
	 * @param expected the expected value to test against. Must not be null
	 * @param ignoreCase true to ignore case, false to be case sensitive
	 */
	EqualsCondition(String name, ValueCondition.ValueSource nameType, String expected, boolean ignoreCase) {
		super(name, nameType);
		m_expected = expected;
		m_ignoreCase = ignoreCase;
	}

	/**
	 * {@inheritDoc}
	 */
	boolean isTrue(MEContext context) throws MetadataExtractionException {
		String[] values = getValues(context);
		// A null value array gives false; otherwise one matching value is enough.
		if (values == null)
			return false;
		for (String value : values)
			if (isEqualToExpected(value))
				return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		super.printFields(indent, printOutput);
		printOutput.append(", expected=").append(m_expected);
		printOutput.append(", m_ignoreCase=").append(m_ignoreCase);
	}

	private boolean isEqualToExpected(String string) {
		// The call is made on m_expected, so a null tested value counts as unequal instead of
		// throwing.
		return (m_ignoreCase ? m_expected.equalsIgnoreCase(string) : m_expected.equals(string));
	}
}
