/*
 * Creates Classifier instances and reports configuration problems by throwing
 * ConfigurationException.
 */
package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.shared.config.ConfigurationException;

public interface ClassifierFactory
    {
    Classifier create() throws ConfigurationException;
    }
