/*
 * Turns a named document property, read from the context's metadata set, into a single metadata
 * value whose source has null positions and a fresh trace; the target text zone is not used.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

/**
 * A rule that returns the value of an extracted document property as a metadata string value.
 */
class DocPropertyRule extends MERule {
	private final String m_name;

	DocPropertyRule(String name) {
		m_name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone target, MEContext context) {
		DocMetadataSet metadatas = context.getMetadataSet();
		String propertyValue = metadatas.getExtractedProperty(m_name);
		// A missing or zero-length property counts as no result, so an empty string never reaches
		// the value factory.
		if ((propertyValue == null) || (propertyValue.length() == 0))
			return MERuleResult.NULL;
		// Positions are null because a property is not located in the document text.
		ExtractedMetadataSource source = new ExtractedMetadataSource(null, context.createTrace());
		ExtractedMetadataValue value = ExtractedMetadataValueFactory.createValue(propertyValue, source);
		// A null from the factory also becomes MERuleResult.NULL.
		return value == null ? MERuleResult.NULL : new MERuleResult(value);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" name=\"").append(m_name).append('"');
	}
}
