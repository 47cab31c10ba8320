package com.seldevia.cis.service.internal.adapter.mockup.simulation;

/**
 * Classes implementing this interface can listen to events that occur during the processing of a docset.
 */
public interface DocProcessingListener {
	/**
	 * This is fired when the first document in the docset has been processed.
	 */
	public void firstDocProcessed();

	/**
	 * This is fired when all the document in the docset have been processed.
	 */
	public void docProcessingComplete();
}
