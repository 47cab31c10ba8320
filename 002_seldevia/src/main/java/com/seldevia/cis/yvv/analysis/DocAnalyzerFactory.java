package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.internal.analysis.DocAnalyzerImpl;

/**
 * Factory for Document Analyzer.
 */
public class DocAnalyzerFactory {
	
	/**
	 * Creates a new docAnalyzer.
	 * @param properties the properties.
	 * @return a newly built DocAnalyzer. 
	 * @throws ConfigurationException if the component cannot be created with these properties
	 */
	public static DocAnalyzer create(CISProperties properties) throws ConfigurationException {
		// A null argument is caught only with assertions enabled. Every call builds a new
		// analyzer.
		assert null != properties;
		return new DocAnalyzerImpl(properties);
	}
}
