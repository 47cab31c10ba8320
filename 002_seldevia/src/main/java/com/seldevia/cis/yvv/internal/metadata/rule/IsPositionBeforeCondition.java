package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

/**
 * A condition which is true when the first metadata starts before the second metadata
 */
class IsPositionBeforeCondition extends Condition {
	private final String m_metadataName1;

	private final String m_metadataName2;

	/**
	 * Constructs a IsPositionBeforeCondition with two metadata names.
	 * @param metadataName1 the name of the metadata expected first. Must not be null
	 * @param metadataName2 the name of the metadata expected second. Must not be null
	 */
	IsPositionBeforeCondition(String metadataName1, String metadataName2) {
		assert metadataName1 != null;
		assert metadataName2 != null;
		m_metadataName1 = metadataName1;
		m_metadataName2 = metadataName2;
	}

	/**
	 * {@inheritDoc}
	 */
	boolean isTrue(MEContext context) throws MetadataExtractionException {
		// get metadatas by name
		DocMetadataSet metadataSet = context.getMetadataSet();
		ExtractedMetadata metadata1 = metadataSet.getMetadata(m_metadataName1);
		// A missing metadata under either name makes the condition false, and the debug log
		// records which name was missing.
		if (metadata1 == null) {
			if (Logger.isDebugEnabled(this))
				Logger.logDebug(this, "Metadata '" + m_metadataName1 + "' not found");
			return false;
		}
		ExtractedMetadata metadata2 = metadataSet.getMetadata(m_metadataName2);
		if (metadata2 == null) {
			if (Logger.isDebugEnabled(this))
				Logger.logDebug(this, "Metadata '" + m_metadataName2 + "' not found");
			return false;
		}

		// Only the earliest start of each metadata is compared, and equal starts give false. For
		// example, starts 5 and 5 give false, while 3 and 5 give true.
		return (metadata1.getMinStartIndex() < metadata2.getMinStartIndex());
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" m_metadataName1=").append(m_metadataName1);
		printOutput.append(", m_metadataName2=").append(m_metadataName2);
	}
}
