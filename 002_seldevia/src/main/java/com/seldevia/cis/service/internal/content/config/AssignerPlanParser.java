/*
 * Reads the storage section and feeds its rules into an AssignerPlanBuilder rather than returning
 * a plan. parse handles attribute elements, then annotation elements, then an optional single
 * category-assignments element. Each attribute or annotation contributes one builder call per
 * analysis element it contains. Nothing is returned, so the builder passed in by the caller is the
 * only output.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser of the storage section of the configuration
 * 
 * Populates an AssignerPlanBuilder
 */
class AssignerPlanParser extends PlanParser
{
	private static final String ASSIGNER_SECTION = "storage";

	private static final String ANNOTATION_ELEMENT = "annotation";
	private static final String ANNOTATION_CODE_ATTR = "code";

	private static final String ASSIGN_ATTRIBUTE_ELEMENT = "attribute";
	private static final String ASSIGN_ATTRIBUTE_NAME_ATTR = "name";

	private static final String CATEGORY_ASSIGN_ELEMENT = "category-assignments";
	private static final String CATEGORY_ASSIGN_ALL_TAXOS = "all-repository-taxonomies";

	AssignerPlanParser()
	{
		super(ASSIGNER_SECTION);
	}

	/**
	 * root must be non-null since it is dereferenced immediately. Tag searches here reach
	 * descendants at any depth, so an attribute or annotation element nested anywhere in the
	 * section is picked up too.
	 */
	void parse(Element root, AssignerPlanBuilder builder) throws ConfigurationException
	{
		// parse attribute assignments
		NodeList assignmentList = root.getElementsByTagName(ASSIGN_ATTRIBUTE_ELEMENT);

		for (int i = 0; i < assignmentList.getLength(); i++)
		{
			Element element = (Element)assignmentList.item(i);

			parseAttributeAssignment(element, builder);
		}

		// parse annotations
		NodeList annotationList = root.getElementsByTagName(ANNOTATION_ELEMENT);

		for (int i = 0; i < annotationList.getLength(); i++)
		{
			Element element = (Element)annotationList.item(i);

			parseAnnotation(element, builder);
		}

		// parse category assignments
		NodeList catAssignList = root.getElementsByTagName(CATEGORY_ASSIGN_ELEMENT);

		// More than one category-assignments element is rejected before any is parsed; zero is
		// allowed and simply skips enabling classic category assignments.
		if (catAssignList.getLength() > 1)
		{
			throw new ConfigurationException(
					"Cannot handle more than one category-assignments element");
		}

		if (catAssignList.getLength() == 1)
		{
			Element element = (Element)catAssignList.item(0);

			parseCategoryAssignments(element, builder);
		}
	}

	private void parseAttributeAssignment(Element element, AssignerPlanBuilder builder)
			throws ConfigurationException
	{
		// Example: an attribute named x with analysis children a and b calls
		// addAttributeAssignment(x, a) then addAttributeAssignment(x, b); with no analysis
		// children the name is still required but nothing is added.
		String attribute = getMandatoryAttributeValue(element, ASSIGN_ATTRIBUTE_NAME_ATTR);

		List<String> analysisList = parseAnalysisList(element);

		for (String analysis : analysisList)
		{
			builder.addAttributeAssignment(attribute, analysis);
		}
	}

	private void parseAnnotation(Element element, AssignerPlanBuilder builder)
			throws ConfigurationException
	{
		String code = getMandatoryAttributeValue(element, ANNOTATION_CODE_ATTR);

		List<String> analysisList = parseAnalysisList(element);

		for (String analysis : analysisList)
		{
			builder.addAnnotation(code, analysis);
		}
	}

	private void parseCategoryAssignments(Element element, AssignerPlanBuilder builder)
			throws ConfigurationException
	{
		NodeList list = element.getElementsByTagName(CATEGORY_ASSIGN_ALL_TAXOS);

		// The all-repository-taxonomies marker is the only content accepted; its presence, even
		// repeated, enables classic assignments, and its absence is an error.
		if (list.getLength() > 0)
		{
			builder.enableClassicCategoryAssignments();
		}
		else
		{
			throw new ConfigurationException(CATEGORY_ASSIGN_ALL_TAXOS + " element expected");
		}
	}

	private List<String> parseAnalysisList(Element element)
	{
		// Text content is taken as is, without trimming, and analysis elements nested at any depth
		// are included in document order.
		NodeList nodes = element.getElementsByTagName("analysis");
		List<String> list = new ArrayList<String>();

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element elem = (Element)nodes.item(i);
			list.add(elem.getTextContent());
		}

		return list;
	}

}
