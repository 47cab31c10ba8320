package com.seldevia.cis.service.internal.content.config;

import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser for the steps section.
 */
class StepsParser {

  /** Docset name, for error reporting. */
  private final String m_docsetName;

  /**
   * Constructor.
   * 
   * @param docsetName
   *          Docset name, for error reporting.
   */
  StepsParser(final String docsetName) {
    m_docsetName = docsetName;
  }

  /**
   * Parse steps section and return the analysis steps.
   * 
   * @param node
   *            The steps node or null. If null, defaults to classification only.
   * @return Valid set of steps. Never null, may be empty.
   */
  Set<String> parse(Element node) throws ConfigurationException {
    Set<String> steps = new HashSet<String>();

    // With no steps section the result is just classification. A section that is present but empty
    // instead yields an empty set and a warning.
    if (node == null) {
      steps.add("classification");
      return steps;
    }

    // The wildcard matches every descendant element, not only direct children, so nested elements
    // must also end in -step.
    NodeList children = node.getElementsByTagName("*");

    for (int i = 0; i < children.getLength(); i++) {
      Element stepElement = (Element) children.item(i);
      String name = stepElement.getNodeName();

      if (!name.endsWith("-step")) {
        throw new ConfigurationException("unexpected element in analysis steps: " + name);
      }
      // Drops the five characters of "-step", so "classification-step" becomes "classification";
      // repeated steps collapse in the set.
      name = name.substring(0, name.length() - 5); // Suppress the suffix
      steps.add(name);
    }

    if (steps.isEmpty()) {
      Logger.logWarn(this, "Docset " + m_docsetName + " has no analysis step enabled");
    }

    return steps;
  }

}
