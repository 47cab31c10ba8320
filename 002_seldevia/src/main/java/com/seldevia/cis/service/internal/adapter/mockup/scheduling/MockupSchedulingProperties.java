package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.util.Date;

import junit.framework.Assert;

/**
 * Mockup scheduling properties of a docset. 
 */
public class MockupSchedulingProperties implements SchedulingProperties {

	/**
	 * The no-argument form is schedulable; pass false to make isSchedulable report false.
	 */
	public MockupSchedulingProperties() {
		this(true);
	}
	
	public MockupSchedulingProperties(boolean schedulable) {
		m_isSchedulable = schedulable;
	}
	
	/**
	 * See {@link SchedulingProperties#getExecutionMode()}
	 */
	public ExecutionMode getExecutionMode() {
		// The mode is always TEST, whatever the schedulable flag.
		return ExecutionMode.TEST;
	}

	/**
	 * Not applicable
	 * 
	 * @see SchedulingProperties#getRunIntervalMillis()
	 */
	public long getRunIntervalMillis() {
		// Any call fails the running test, and the return below is never reached.
		Assert.fail("Unexpected call");
		return 0;
	}

	/**
	 * By default all docsets are schedulable after 10 s
	 * 
	 * @see SchedulingProperties#getMillisBeforeNextRun()
	 */
	public long getMillisBeforeNextRun() {
		// This is a constant 10000 ms (10 s) and does not shrink between calls.
		return 10000;
	}

	/**
	 * @see SchedulingProperties#isSchedulable()
	 */
	public boolean isSchedulable() {	
		return m_isSchedulable;
	}

	/**
	 * All mockup attributes are stored in memory and there is no persistent
	 * state. So this is a no op.
	 * 
	 * @see SchedulingProperties#setExecutionStarting(Date, ContentSession, int)
	 */
	public void setExecutionStarting(Date pStartDate, ContentSession connection, int generation) throws ContentException {
		
	}

	/**
	 * All mockup attributes are stored in memory and there is no persistent
	 * state. So this is a no op.
	 * 
	 * @see SchedulingProperties#setExecutionTerminatedInternalState(Date, int,
	 *      boolean, int, boolean)
	 */
	public void setExecutionTerminatedInternalState(Date pEndDate,
			int pDocsProcessed, boolean softerror, int nbDocsSoftErr, boolean harderror) {
		
	}

	/**
	 * All mockup attributes are stored in memory and there is no persistent
	 * state. So this is a no op.
	 * 
	 * @see SchedulingProperties#setExecutionTerminatedExternalState(ContentSession, int)
	 */
	public void setExecutionTerminatedExternalState(ContentSession connection, int generation)
			throws ContentException {
		// NO OP
	}

	/**
	 * Not supported right now
	 * 
	 * @see SchedulingProperties#getRunOwner()
	 */
	public String getRunOwner() throws ContentException {
		// Any call fails the running test, and the return below is never reached.
		Assert.fail("Unexpected call");
		return null;
	}

	/**
	 * Docset item id is not supported
	 * 
	 * @see SchedulingProperties#getId()
	 */
	public ContentId getId() throws ContentException {
		Assert.fail("Unexpected call");
		return null;
	}

	/**
	 * Set once by the constructor and never changed afterwards.
	 */
	private final boolean m_isSchedulable;
}
