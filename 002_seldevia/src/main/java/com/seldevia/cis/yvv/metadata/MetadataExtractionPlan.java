package com.seldevia.cis.yvv.metadata;

import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;

/**
 * That type represents an analysis plan step for extracting metadata. It contains
 * a metadata extractor factory built from a rule, and can be used to process
 * whatever text character sequence and collect the extracted metadata.
 *
 */
public class MetadataExtractionPlan implements AnalysisPlanStep {

	/**
	 * Creates a new metadata extraction plan.
	 *
	 * @param	p_rule					The rule to use for this metadata extraction plan.
	 */
	public MetadataExtractionPlan(MetadataExtractionRule p_rule) {
		// The factory is built once per plan. Every getMetadataExtractorFactory call returns this
		// same instance, and the rule is not kept apart from it.
		m_metadataExtractorFactory = new MetadataExtractorFactory(p_rule);
	}

	/**
	 * Return the metadata extractor factory for that plan.
	 *
	 * @return						The plan metadata extractor factory.
	 */
	public MetadataExtractorFactory getMetadataExtractorFactory() {
		return m_metadataExtractorFactory;
	}

	private final MetadataExtractorFactory m_metadataExtractorFactory;
}
