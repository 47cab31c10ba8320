/*
 * Supplies the attribute processing configuration for three contexts: a docset run, queue
 * processing and interactive processing. DEFAULT_FACTORY answers every request with
 * AttributeProcessingConfiguration.DEFAULT_CONFIG and ignores the docset and session passed in, so
 * it never actually throws the declared ContentException.
 */
package com.seldevia.cis.service.internal.content;

public interface AttributeProcessingConfigurationFactory {
	
	public static final AttributeProcessingConfigurationFactory DEFAULT_FACTORY
	= new AttributeProcessingConfigurationFactory() {
		
		public AttributeProcessingConfiguration getDocsetConfig(DocSetExecution docset,
				ContentSession session) throws ContentException {
			return AttributeProcessingConfiguration.DEFAULT_CONFIG;
		}
		
		public AttributeProcessingConfiguration getQueueConfig(ContentSession session)
				throws ContentException {
			return AttributeProcessingConfiguration.DEFAULT_CONFIG;
		}
		
		public AttributeProcessingConfiguration getInteractiveProcessingConfig(ContentSession session)
				throws ContentException {
			return AttributeProcessingConfiguration.DEFAULT_CONFIG;
		}

	};

	/**
	 * Implementations receive the docset being executed along with the session, so a configuration
	 * can differ from one docset to another.
	 */
	public AttributeProcessingConfiguration getDocsetConfig(DocSetExecution docset,
			ContentSession session) throws ContentException;
	
	public AttributeProcessingConfiguration getQueueConfig(ContentSession session)
			throws ContentException;
	
	public AttributeProcessingConfiguration getInteractiveProcessingConfig(ContentSession session)
			throws ContentException;
}
