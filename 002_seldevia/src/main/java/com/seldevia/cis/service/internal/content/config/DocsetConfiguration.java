/*
 * Holder bundling the four results of parsing a docset's processing configuration: analysis plan,
 * assigner plan, attribute processing configuration and analysis listening plan. Its final fields
 * are set once in the constructor and only read through getters.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.analysis.AnalysisListeningPlan;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlan;
import com.seldevia.cis.yvv.analysis.AnalysisPlan;

/**
 * Processing configuration for a docset Contains an analysis plan, an assigner plan, an attribute
 * processing configuration and an analysis listening plan
 * 
 */
public class DocsetConfiguration
{

	/**
	 * Shared instance for docsets without analysis. It carries the no-analysis plan and default
	 * attribute settings with null assigner and listening plans, so getAssignerPlan and
	 * getAnalysisListeningPlan can return null.
	 */
	public static final DocsetConfiguration NO_ANALYSIS = new DocsetConfiguration(
			AnalysisPlan.NO_ANALYSIS, null, AttributeProcessingConfiguration.DEFAULT_CONFIG, null);

	private final AnalysisPlan m_analysisPlan;
	private final AssignerPlan m_assignerPlan;
	private final AttributeProcessingConfiguration m_attributeProcessingConfiguration;
	private final AnalysisListeningPlan m_analysisListeningPlan;

	/**
	 * Arguments are stored as given without checks, so null is accepted for any part.
	 */
	public DocsetConfiguration(AnalysisPlan analysisPlan, AssignerPlan assignerPlan,
			AttributeProcessingConfiguration attributeProcessingConfiguration,
			AnalysisListeningPlan analysisListeningPlan)
	{
		m_analysisPlan = analysisPlan;
		m_assignerPlan = assignerPlan;
		m_attributeProcessingConfiguration = attributeProcessingConfiguration;
		m_analysisListeningPlan = analysisListeningPlan;
	}

	public AnalysisPlan getAnalysisPlan()
	{
		return m_analysisPlan;
	}

	public AssignerPlan getAssignerPlan()
	{
		return m_assignerPlan;
	}

	public AttributeProcessingConfiguration getAttributeProcessingConfiguration()
	{
		return m_attributeProcessingConfiguration;
	}

	public AnalysisListeningPlan getAnalysisListeningPlan()
	{
		return m_analysisListeningPlan;
	}

}
