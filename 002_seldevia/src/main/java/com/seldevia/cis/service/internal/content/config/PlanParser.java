package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.shared.config.ConfigurationException;

import org.w3c.dom.Element;

/**
 * General parser with services.
 * 
 * Holds name constants.
 */
abstract class PlanParser {
	/** Section base name, used for logging. */
	private final String m_sectionName;

	/** Analysis element name. */
	static final String ANALYSIS_ELEMENT = "analysis";

	/** Analysis name attribute name. */
	static final String ANALYSIS_NAME_ATTR = "name";

	/**
	 * Constructor.
	 * 
	 * @param sectionName
	 *            Section base name, used for logging.
	 */
	PlanParser(final String sectionName) {
		m_sectionName = sectionName;
	}

	/**
	 * Getter.
	 * 
	 * @return Section base name, used for logging.
	 */
	String getSectionName() {
		return m_sectionName;
	}

	/**
	 * Return a mandatory attribute, error if missing.
	 * 
	 * @param element
	 *            The element to get the attribute from.
	 * @param name
	 *            The attribute name.
	 * @return The attribute value, never null or empty.
	 */
	String getMandatoryAttributeValue(Element element, String name) throws ConfigurationException {
		String attributeValue = element.getAttribute(name);
		// DOM getAttribute returns an empty string, not null, for an absent attribute, so this one
		// check rejects both missing and empty values.
		if (attributeValue.length() == 0) {
			// The message names the attribute, the element and the section.
			throw new ConfigurationException("Missing attribute '" + name + "', in '" + element.getNodeName() + "' element, in '"
					+ getSectionName() + "' section");
		}

		return attributeValue;
	}
}
