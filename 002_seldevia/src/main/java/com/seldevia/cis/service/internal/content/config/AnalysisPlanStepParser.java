/*
 * Base for parsers of one analysis plan step of type T, bound to a configuration section name
 * through PlanParser. Subclasses provide getDefaultPlan, a step built without any section element,
 * and parse, which builds the step from its element and may record assignments on the shared
 * AssignerPlanBuilder.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;

import org.w3c.dom.Element;

/**
 * Base class for a parser of a step of an analysis plan
 */
abstract class AnalysisPlanStepParser<T extends AnalysisPlanStep> extends PlanParser
{
	AnalysisPlanStepParser(String sectionName)
	{
		super(sectionName);
	}

	abstract T getDefaultPlan(ContentSession session) throws ContentException, ConfigurationException;

	abstract T parse(ContentSession session, Element node, AssignerPlanBuilder assignerBuilder)
			throws ContentException, ConfigurationException;
}
