/*
 * Bundles three optional sub-plans; a null sub-plan disables that step, and each enabled check
 * just tests its plan for null.
 */
package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.yvv.classification.ClassificationPlan;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;

/**
 * Auxiliary class to encode an analysis plan
 */
public class AnalysisPlan {

	/**
	 * Null object for empty analysis plan
	 */
	public static final AnalysisPlan NO_ANALYSIS = new AnalysisPlan(null, null, null); // TODO should use null object for each sub plan?

	/**
	 * Final fields are set once, so a plan never changes; getters may return null, so check the
	 * matching enabled method first.
	 */
	private final ClassificationPlan m_classificationPlan;
	private final EntityDetectionPlan m_entityDetectionPlan;
	private final MetadataExtractionPlan m_metadataExtractionPlan;

	/**
	 * Null for any argument disables that step; NO_ANALYSIS passes null for all three, so all its
	 * enabled checks return false.
	 */
	public AnalysisPlan(ClassificationPlan classificationPlan, EntityDetectionPlan entityDetectionPlan, MetadataExtractionPlan metadataExtractionPlan) {
		m_classificationPlan = classificationPlan;
		m_entityDetectionPlan = entityDetectionPlan;
		m_metadataExtractionPlan = metadataExtractionPlan;
	}

	public boolean isClassificationEnabled() {
		return m_classificationPlan != null;
	}

	public ClassificationPlan getClassificationPlan() {
		return m_classificationPlan;
	}

	public boolean isEntityDetectionEnabled() {
		return m_entityDetectionPlan != null;
	}

	public EntityDetectionPlan getEntityDetectionPlan() {
		return m_entityDetectionPlan;
	}

	public boolean isMetadataExtractionEnabled() {
		return m_metadataExtractionPlan != null;
	}

	public MetadataExtractionPlan getMetadataExtractionPlan() {
		return m_metadataExtractionPlan;
	}
}
