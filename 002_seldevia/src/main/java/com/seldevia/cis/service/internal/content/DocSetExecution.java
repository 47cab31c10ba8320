package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

/**
 * Information about the docset, such as when/if it was last run. Also used for
 * updating all the content for the next run.
 */
public interface DocSetExecution {

	/**
	 * During the run need to check if the content needs to be updated if the
	 * user has changed which config object the Docset is linked to
	 * 
	 * @throws ContentException
	 */
	public void refreshContent(ContentSession currentSession) throws ContentException;

	/**
	 * Most accessors here throw ContentException. getTypeId and forceSingleRun are the exceptions.
	 */
	public boolean isQueueBoundDocset() throws ContentException;

	public boolean isDefaultDocset() throws ContentException;

	/**
	 * The returned iterator offers close, which can also throw ContentException.
	 */
	public ContentIterator<DocHandle> getDocHandles(ContentSession session) throws ContentException;

	public String getName() throws ContentException;

	public String getTypeId();

	public SchedulingProperties getSchedulingProperties(ContentSession session) throws ContentException;

	public DocsetConfiguration getDocsetConfiguration(ContentSession session) throws ContentException;

	/**
	 * Unlike DocHandle.getId, this getter can throw ContentException.
	 */
	public ContentId getId() throws ContentException;

	/**
	 * Requests a single forced run of this Docset.
	 */
	public void forceSingleRun();

	/**
	 * Returns whether a forced run of this Docset was requested.
	 */
	public boolean getForcedRun(boolean isStandaloneRun);

	/**
	 * Stores a stop request that getForcedStop reports back.
	 */
	public void setForceStop(boolean forcedStop);

	public boolean getForcedStop();

}
