package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;

import java.util.Locale;

/**
 * A condition which is true when the tested property or metadata value contains a given or case-less substring.
 */
class ContainsCondition extends ValueCondition {
	private final String m_substring;

	private final boolean m_ignoreCase;

	/**
	 * Constructs a ContainsCondition with a name.
	 * @param name the name of the tested values
	 * @param nameType defines if the name is the name of an extracted metadata or of an document property
	 * @param substring the sub-string to test against. Must not be null
	 * @param ignoreCase true to ignore case, false to be case sensitive
	 */
	ContainsCondition(String name, ValueCondition.ValueSource nameType, String substring, boolean ignoreCase) {
		super(name, nameType);
		// The substring is lowercased once here, so each test only lowercases the tested value.
		// Both sides use Locale.ENGLISH so the mapping does not depend on the default locale.
		m_substring = (ignoreCase ? substring.toLowerCase(Locale.ENGLISH) : substring);
		m_ignoreCase = ignoreCase;
	}

	/**
	 * {@inheritDoc}
	 */
	boolean isTrue(MEContext context) throws MetadataExtractionException {
		String[] values = getValues(context);
		// A null value array makes the condition false.
		if (values == null)
			return false;
		for (String value : values)
			if (isSubStringContainedIn(value))
				return true;
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		super.printFields(indent, printOutput);
		printOutput.append(", substring=").append(m_substring);
		printOutput.append(", m_ignoreCase=").append(m_ignoreCase);
	}

	private boolean isSubStringContainedIn(String string) {
		if (m_ignoreCase)
			string = string.toLowerCase(Locale.ENGLISH);
		// An empty substring matches every value, because indexOf("") returns 0.
		return (string.indexOf(m_substring) > -1);
	}
}
