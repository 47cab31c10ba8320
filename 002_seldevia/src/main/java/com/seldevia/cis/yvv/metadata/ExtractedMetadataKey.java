package com.seldevia.cis.yvv.metadata;

/**
 * That wrapper represents a metadata key. The metadata key contains the metadata
 * name, as well as its rule set name. Its {@link #toString()} method retrieves the
 * metadata name followed by the rule set name.
 *
 */
public class ExtractedMetadataKey {

	/**
	 * Creates a new metadata key.
	 *
	 * @param	p_ruleSet			The metadata rule set name. Cannot be <code>null</code>.
	 * @param	p_metadata			The metadata name. Cannot be <code>null</code>. Can be the immutable name or the name in its case.
	 */
	public ExtractedMetadataKey(String p_ruleSet, String p_metadata) {
		// These checks run only with assertions enabled. Otherwise a null is stored, and equals
		// and hashCode throw NullPointerException.
		assert (p_ruleSet != null);
		assert (p_metadata != null);

		m_ruleSetName = p_ruleSet;
		m_metadataName = p_metadata;
	}

	/**
	 * Returns the rule set name for that metadata key.
	 *
	 * @return						The rule set name.
	 */
	public String getRuleSetName() {
		return m_ruleSetName;
	}

	/**
	 * Returns the metadata name for that metadata key.
	 *
	 * @return						The metadata name.
	 */
	public String getMetadataName() {
		return m_metadataName;
	}

	@Override
	public boolean equals(Object p_other) {
		if (p_other instanceof ExtractedMetadataKey) {
			ExtractedMetadataKey mtk = (ExtractedMetadataKey) p_other;
			// The comparison is case-sensitive, so "Last name" and "last name" under one rule set
			// are different keys.
			return m_ruleSetName.equals(mtk.m_ruleSetName) && m_metadataName.equals(mtk.m_metadataName);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Both fields feed the hash, matching equals. Swapping rule set and metadata names usually
		// gives a different hash.
		return m_ruleSetName.hashCode() + 31 * m_metadataName.hashCode();
	}

	/**
	 * Retrieves a readable form of that key. Basically returns the metadata
	 * name, followed by the rule set name in parenthesis.
	 * <br/>
	 * For example, if the rule set name is Persons and the metadata name is Last
	 * name, the value will be 'Last name(Persons)'.
	 *
	 * @return						The readable form of the key. Cannot be <code>null</code>.
	 */
	@Override
	public String toString() {
		return m_metadataName + '(' + m_ruleSetName + ')';
	}

	private final String m_ruleSetName;

	private final String m_metadataName;
}
