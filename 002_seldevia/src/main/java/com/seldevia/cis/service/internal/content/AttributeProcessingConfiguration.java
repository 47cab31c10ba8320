package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.yvv.extraction.DocInputSource;

import java.util.Set;

/**
 * Interface to be implemented to pass attribute processing configuration
 * for a queue or DocSet.
 */
public interface AttributeProcessingConfiguration {
	
	/**
	 * Shared default: text-only input, and null attribute names. By the contract below, null means
	 * every existing attribute is processed.
	 */
	public static final AttributeProcessingConfiguration DEFAULT_CONFIG = new AttributeProcessingConfiguration() {
		
		public String getConfigurationInfo() {
			return "AttributeProcessingConfiguration.DEFAULT_CONFIG anonymous class";	
		}

		public DocInputSource getDocInputSource() {
			// assume text-only by default:
			return DocInputSource.TEXT_ONLY;
		}
		
		public Set<String> getAttributeNames() {
			// Null here means all attributes, not none. An empty set would not mean the same
			// thing.
			return null;
		}
	};

	/**
	 * Returns String information on the configuration.
	 * For debugging purposes only.
	 */
	public String getConfigurationInfo();
	
	/**
	 * Returns a <code>DocInputSource</code> mode specification.
	 */
	public DocInputSource getDocInputSource();
	
	/**
	 * Returns the attribute names to process.
	 * 
	 * @return a Set of Strings which point out the attribute names, 
	 *         or NULL if all existing attributes is to be processed
	 */
	public Set<String> getAttributeNames();
}
