package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

/**
 * A rule that get the values of an earlier extracted metadata value.
 */
class GetMetadataRule extends MERule {
	private final String m_metadataName;

	/**
	 * Constructs a GetMetadataRule
	 * @param metadataName the name of the earlier extracted metadata. Must not be null
	 */
	GetMetadataRule(String metadataName) {
		assert metadataName != null;
		m_metadataName = metadataName;
	}

	/**
	 * {@inheritDoc}
	 */
	protected MERuleResult doProcess(TextZone target, MEContext context) throws MetadataExtractionException {
		DocMetadataSet metadatas = context.getMetadataSet();
		ExtractedMetadata metadata = metadatas.getMetadata(m_metadataName);
		// The stored values are passed on directly; unlike the value-building rules, no new source
		// or trace is created. An unknown name gives NULL.
		return (metadata == null ? MERuleResult.NULL : new MERuleResult(metadata.getValues()));
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" m_metadataName=\"").append(m_metadataName).append('"');
	}
}
