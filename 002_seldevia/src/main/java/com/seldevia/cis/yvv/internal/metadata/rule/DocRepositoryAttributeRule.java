/*
 * Reads all values of a named repository attribute through the attribute reader held by the
 * context's metadata set, and returns them as one multi-valued result; the target text zone is not
 * used. Repository errors surface as MetadataExtractionException, and all values share one source
 * with null positions and a single trace.
 */
package com.seldevia.cis.yvv.internal.metadata.rule;

import com.seldevia.cis.yvv.analysis.DocRepositoryAttributeReader;
import com.seldevia.cis.yvv.analysis.DocRepositoryException;
import com.seldevia.cis.yvv.internal.metadata.extracted.ExtractedMetadataValueFactory;
import com.seldevia.cis.yvv.internal.metadata.extractor.DocMetadataSet;
import com.seldevia.cis.yvv.internal.metadata.extractor.MetadataExtractionException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataSource;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataValue;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rules that reads the values of a document's repository attribute as metadata values.
 */
class DocRepositoryAttributeRule extends MERule {
	private final String m_name;

	/**
	 * Constructs a DocRepositoryAttributeRule
	 * @param name the name of the attribute to read
	 */
	DocRepositoryAttributeRule(String name) {
		m_name = name;
	}

	/**
	 * {@inheritDoc}
	 */
	MERuleResult doProcess(TextZone target, MEContext context) throws MetadataExtractionException {
		DocMetadataSet metadatas = context.getMetadataSet();
		DocRepositoryAttributeReader repositoryAttributeReader = metadatas.getAttributeReader();
		// When the metadata set has no attribute reader, the rule yields no result instead of
		// failing.
		if (repositoryAttributeReader == null)
			return MERuleResult.NULL;
		String[] attributeValues;
		try {
			attributeValues = repositoryAttributeReader.readAttribute(m_name);
		}
		catch (DocRepositoryException e) {
			// The repository exception is wrapped so that callers only handle the exception type
			// that doProcess declares.
			throw new MetadataExtractionException(e);
		}
		if (attributeValues == null)
			return MERuleResult.NULL;
		// One source is created before the loop and shared by every value of this attribute.
		ExtractedMetadataSource source = new ExtractedMetadataSource(null, context.createTrace());
		Collection<ExtractedMetadataValue> values = new ArrayList<ExtractedMetadataValue>(attributeValues.length);
		for (String attributeValue : attributeValues) {
			ExtractedMetadataValue value = ExtractedMetadataValueFactory.createValue(attributeValue, source);
			// Values the factory turns into null are dropped; for example, three attribute values
			// with one rejected give a result of two.
			if (value != null)
				values.add(value);
		}
		// An empty attribute array, or one whose values were all rejected, gives MERuleResult.NULL
		// rather than an empty result.
		return (values.size() > 0 ? new MERuleResult(values) : MERuleResult.NULL);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void printFields(int indent, StringBuilder printOutput) {
		printOutput.append(" name=\"").append(m_name).append('"');
	}
}
