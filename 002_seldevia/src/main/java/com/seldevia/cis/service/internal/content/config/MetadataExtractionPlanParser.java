/*
 * Builds the metadata extraction plan from configuration. Each analysis element names exactly one
 * rule set, and its metadata elements are registered with the assigner as (rule set, metadata)
 * keys under the analysis name. The rule-set names from all analyses are gathered without
 * duplicates. Each rule set is then read as a stream from the ProcessingMaterialProvider, parsed,
 * and merged into one compound rule that backs the plan. When no rule set is named, no plan is
 * built and null is returned, which is also what getDefaultPlan returns.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.analysis.AssignerPlanBuilder;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.metadata.MetadataExtractionPlan;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRule;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRuleFactory;
import com.seldevia.cis.yvv.metadata.MetadataExtractionRuleParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Metadata extraction plan parser. Base of parsing config for a metadata extraction and the assigner together. Assume schema knowledge.
 */
class MetadataExtractionPlanParser extends AnalysisPlanStepParser<MetadataExtractionPlan> {
	/** step name, used for scheduling and logging. */
	private static final String METADATA_EXTRACTION_SECTION = "metadata-extraction";

	/** element name. */
	private static final String RULE_SET_ELEMENT = "rule-set";

	/** element name. */
	private static final String METADATA_ELEMENT = "metadata";

	/** Docset name, for error reporting. */
	private final String m_docsetName;

	/** Processing material provider to get the rules file. */
	private final ProcessingMaterialProvider m_processingMaterialProvider;

	/**
	 * Constructor.
	 * 
	 * @param docsetName
	 *            Docset name, for error reporting.
	 * @param processingMaterialProvider
	 *            Processing material provider to get the rules file.
	 */
	MetadataExtractionPlanParser(final String docsetName, final ProcessingMaterialProvider processingMaterialProvider) {
		super(METADATA_EXTRACTION_SECTION);
		m_docsetName = docsetName;
		m_processingMaterialProvider = processingMaterialProvider;
	}

	MetadataExtractionPlan getDefaultPlan(ContentSession session) {
		// With no configured section, metadata extraction gets a null plan.
		return null;
	}

	MetadataExtractionPlan parse(ContentSession session, Element root, AssignerPlanBuilder assigner) throws ContentException,
			ConfigurationException {
		assert root.getNodeName().equals(METADATA_EXTRACTION_SECTION);

		// Collect the rule names to be parsed
		Set<String> ruleNames = new HashSet<String>();
		NodeList setList = root.getElementsByTagName(ANALYSIS_ELEMENT);
		for (int i = 0; i < setList.getLength(); i++) {
			Element element = (Element) setList.item(i);
			parseAnalysis(element, ruleNames, assigner);
		}
		// With no analysis elements, no plan is created and the method returns null, the same as
		// the default.
		if (ruleNames.isEmpty()) {
			return null;
		}

		// Build the plan from the collected rules
		try {
			return parsePlan(session, ruleNames);
		} catch (IOException e) {
			// I/O errors while loading rule streams are rethrown as ConfigurationException;
			// ContentException passes through unchanged.
			throw new ConfigurationException(e);
		}
	}

	private void parseAnalysis(Element node, Set<String> ruleNames, AssignerPlanBuilder assigner) throws ConfigurationException {
		NodeList setList = node.getElementsByTagName(RULE_SET_ELEMENT);

		String name = getMandatoryAttributeValue(node, ANALYSIS_NAME_ATTR);

		// Each analysis must name exactly one rule-set element, counted at any depth; zero or
		// several are rejected.
		if (setList.getLength() != 1) {
			throw new ConfigurationException(getSectionName() + ": one " + RULE_SET_ELEMENT + " per processing expected");
		}

		// Collect the rule name
		Element ruleElement = (Element) setList.item(0);
		String ruleName = ruleElement.getTextContent().trim();
		ruleNames.add(ruleName);

		// List of included metadata
		NodeList assignmentList = node.getElementsByTagName(METADATA_ELEMENT);
		for (int i = 0; i < assignmentList.getLength(); i++) {
			Element element = (Element) assignmentList.item(i);
			String metadata = element.getTextContent().trim();
			// The key pairs the rule-set name with the metadata name, so the same metadata name
			// under two rule sets gives two separate keys.
			ExtractedMetadataKey key = new ExtractedMetadataKey(ruleName, metadata);
			assigner.addAnalysisMetadata(name, key);
		}
	}

	private MetadataExtractionPlan parsePlan(ContentSession session, Set<String> ruleNames) throws ConfigurationException, ContentException,
			IOException {
		// Create rules
		MetadataExtractionRuleParser parser = MetadataExtractionRuleFactory.createParser();
		// The array is sized from the set, and its order follows HashSet iteration order, not
		// document order.
		MetadataExtractionRule[] rules = new MetadataExtractionRule[ruleNames.size()];
		int index = 0;
		for (String ruleName : ruleNames) {
			rules[index] = parseRuleSet(session, parser, ruleName);
			index++;
		}

		// Build
		MetadataExtractionRule mainRule = MetadataExtractionRuleFactory.createCompoundRule(rules);
		return new MetadataExtractionPlan(mainRule);
	}

	private MetadataExtractionRule parseRuleSet(ContentSession session, MetadataExtractionRuleParser parser, String ruleName)
			throws ConfigurationException, ContentException, IOException {
		InputStream stream = m_processingMaterialProvider.getMetadataConfig(session, ruleName);
		// A provider returns null for an unknown name, and that is reported as a configuration
		// error naming the rule set and the docset.
		if (stream == null) {
			throw new ConfigurationException("Metadata extraction rules not found: " + ruleName + ", docset [" + m_docsetName + "]");
		}

		try {
			return parser.parse(stream, ruleName);
		} finally {
			stream.close();
		}
	}

}
