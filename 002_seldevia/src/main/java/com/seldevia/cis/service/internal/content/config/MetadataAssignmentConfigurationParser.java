/*
 * Reads the metadata-extraction section into a lookup from extracted metadata name to the document
 * attribute that should receive it. parse collects each assign-attribute element's metadata and
 * attribute values into a map and wraps it in a private implementation, while the default plan
 * assigns nothing.
 */
package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses <metadata-extraction> section of configuration file.
 */
public class MetadataAssignmentConfigurationParser extends PlanParser<MetadataAssignmentConfiguration>
{
	/**
	 * Constructs a configuration parser for the metadata-extraction section.
	 */
	MetadataAssignmentConfigurationParser()
	{
		super(METADATA_EXTRACTION_SECTION);
	}

	@Override
	MetadataAssignmentConfiguration getDefaultPlan (ContentSession session)
	{
		return MetadataAssignmentConfiguration.NO_ASSIGNMENT_CONFIGURATION;
	}

	/**
	 * Format is: simply a list of assign-attribute:
	 * <pre>
	 * &lt;metadata-extraction&gt;
	 *   &lt;assign-attribute metadata="Issued Date" attribute="my_doc_date_field" /&gt;
	 * &lt;/metadata-extraction&gt;
	 * </pre>
	 */
	@Override
	MetadataAssignmentConfiguration parse(ContentSession session, Element rootElement) throws ConfigurationException
	{
		assert (rootElement.getNodeName().equals(METADATA_EXTRACTION_SECTION));

		// Duplicate metadata names are not rejected: a later assign-attribute for the same
		// metadata replaces the earlier attribute name.
		Map<String, String> metadataAssignmentMap = new HashMap<String, String>();
		// Matches assign-attribute elements at any depth below the section root, in document
		// order.
		NodeList assignmentList = rootElement.getElementsByTagName(ASSIGN_ATTRIBUTE_ELEMENT);
		for (int i=0; i<assignmentList.getLength(); ++i)
		{
			Element element = (Element) assignmentList.item(i);
			String metadataName = getMandatoryAttributeValue(element, METADATA_ATTRIBUTE);
			String attributeName = getMandatoryAttributeValue(element, ATTRIBUTE_ATTRIBUTE);
			metadataAssignmentMap.put(metadataName, attributeName);
		}

		return new MetadataAssignmentConfigurationImpl(metadataAssignmentMap);
	}

	private static String getMandatoryAttributeValue(Element element, String attributeName) throws ConfigurationException
	{
		// DOM returns an empty string for an absent attribute, so a missing attribute and an
		// explicitly empty one both fail here.
		String attributeValue = element.getAttribute(attributeName);
		if (attributeValue.length() == 0)
			throw new ConfigurationException("Missing attribute '"+attributeName+"', in '"+ASSIGN_ATTRIBUTE_ELEMENT+"' element, in '"+METADATA_EXTRACTION_SECTION+"' section");
		return attributeValue;
	}

	/**
	 * Implementation of the parsed configuration.
	 */
	private static class MetadataAssignmentConfigurationImpl implements MetadataAssignmentConfiguration
	{
		private MetadataAssignmentConfigurationImpl(Map<String, String> metadataAssignmentMap)
		{
			m_metadataAssignmentMap = metadataAssignmentMap;
		}

		/**
		 * Metadata with no entry gives null, meaning it is not assigned; with Issued Date mapped
		 * to my_doc_date_field, Issued Date gives my_doc_date_field and any other name gives null.
		 */
		public String getAssignedAttributeName (String metadataName)
		{
			return m_metadataAssignmentMap.get(metadataName);
		}

		private final Map<String,String> m_metadataAssignmentMap;
	}


	private static final String METADATA_EXTRACTION_SECTION = "metadata-extraction";

	private static final String ASSIGN_ATTRIBUTE_ELEMENT = "assign-attribute";
	private static final String ATTRIBUTE_ATTRIBUTE = "attribute";
	private static final String METADATA_ATTRIBUTE = "metadata";
}
