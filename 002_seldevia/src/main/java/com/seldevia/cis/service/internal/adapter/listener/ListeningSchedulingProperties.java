/*
 * Wraps SchedulingProperties for one named docset and forwards every call. In addition, it tells a
 * DocSetExecutionListener when an execution starts and when its external end state is written. The
 * docset name is fixed at construction and is passed to the listener with each event, together
 * with the caller's generation number.
 */
package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

import java.util.Date;

/**
 * Acts as a listener for SchedulingProperties. If someone acts on this
 * SchedulingProperties, the associated listener will be notified through
 * the DocSetExecutionListener interface.
 */
public class ListeningSchedulingProperties implements SchedulingProperties
{
	private final SchedulingProperties m_schedulingProperties;
	private final String m_docSetName;
	private final DocSetExecutionListener m_docSetExecutionListener;

	public ListeningSchedulingProperties(SchedulingProperties schedulingProperties, String docSetName,
			DocSetExecutionListener docSetExecutionListener)
	{
		assert schedulingProperties != null;
		assert docSetExecutionListener != null;
		assert docSetName != null;
		m_schedulingProperties = schedulingProperties;
		m_docSetName = docSetName;
		m_docSetExecutionListener = docSetExecutionListener;
	}

	public ExecutionMode getExecutionMode()
	{
		return m_schedulingProperties.getExecutionMode();
	}

	public long getRunIntervalMillis()
	{
		return m_schedulingProperties.getRunIntervalMillis();
	}

	public long getMillisBeforeNextRun()
	{
		return m_schedulingProperties.getMillisBeforeNextRun();
	}

	public boolean isSchedulable()
	{
		return m_schedulingProperties.isSchedulable();
	}

	/**
	 * The listener is told first, before the delegate records the start, so it hears of the start
	 * even if the delegate then throws. For docset A and generation 3 it receives ("A", startDate,
	 * 3).
	 */
	public void setExecutionStarting(Date startDate, ContentSession session, int generation) throws ContentException
	{
		m_docSetExecutionListener.receiveExecutionStarting(m_docSetName, startDate, generation);
		m_schedulingProperties.setExecutionStarting(startDate, session, generation);
	}

	/**
	 * Recording the internal end state sends no event; the listener is told only once the external
	 * state is set below.
	 */
	public void setExecutionTerminatedInternalState(Date endDate, int docCount, boolean softerror, int nbDocsSoftErr,
			boolean harderror)
	{
		m_schedulingProperties.setExecutionTerminatedInternalState(endDate, docCount, softerror, nbDocsSoftErr, harderror);
	}

	/**
	 * Here the order is reversed: the delegate stores the end first, and the listener hears only
	 * if that succeeds. A ContentException therefore leaves the listener with a start and no
	 * matching end.
	 */
	public void setExecutionTerminatedExternalState(ContentSession session, int generation) throws ContentException
	{
		m_schedulingProperties.setExecutionTerminatedExternalState(session, generation);
		m_docSetExecutionListener.receiveExecutionTerminated(m_docSetName, generation);
	}

	public String getRunOwner() throws ContentException
	{
		return m_schedulingProperties.getRunOwner();
	}

	public ContentId getId() throws ContentException
	{
		return m_schedulingProperties.getId();
	}
}
