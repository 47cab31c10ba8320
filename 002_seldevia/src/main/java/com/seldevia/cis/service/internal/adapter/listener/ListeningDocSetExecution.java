/*
 * Wraps a DocSetExecution so that the scheduling properties it returns report execution start and
 * end to a DocSetExecutionListener. Every other method forwards unchanged to the wrapped
 * execution, including the forced run and stop flags, whose state lives in the delegate.
 */
package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

/**
 * Acts as a listener for docsets. If someone acts on the SchedulingProperties
 * of this docset, the associated listener will be notified through the
 * DocSetExecutionListener interface.
 */
public class ListeningDocSetExecution implements DocSetExecution
{
	private final DocSetExecution m_docSetExecution;
	private final DocSetExecutionListener m_docSetExecutionListener;

	/**
	 * Both arguments must be non-null; only asserts check this.
	 */
	public ListeningDocSetExecution(DocSetExecution docSetExecution, DocSetExecutionListener docSetExecutionListener)
	{
		assert docSetExecution != null;
		assert docSetExecutionListener != null;
		m_docSetExecution = docSetExecution;
		m_docSetExecutionListener = docSetExecutionListener;
	}

	public void refreshContent(ContentSession session) throws ContentException
	{
		m_docSetExecution.refreshContent(session);
	}

	public boolean isQueueBoundDocset() throws ContentException
	{
		return m_docSetExecution.isQueueBoundDocset();
	}

	public boolean isDefaultDocset() throws ContentException
	{
		return m_docSetExecution.isDefaultDocset();
	}

	public ContentIterator<DocHandle> getDocHandles(ContentSession session) throws ContentException
	{
		return m_docSetExecution.getDocHandles(session);
	}

	public String getName() throws ContentException
	{
		return m_docSetExecution.getName();
	}

	public String getTypeId()
	{
		return m_docSetExecution.getTypeId();
	}

	/**
	 * Builds a fresh ListeningSchedulingProperties on every call and tags it with the docset name
	 * read now through getName(). A ContentException from either lookup propagates, and then no
	 * wrapper is returned. ListeningSchedulingProperties asserts that the name is non-null, so
	 * with assertions on, a docset without a name fails that assert here.
	 */
	public SchedulingProperties getSchedulingProperties(ContentSession session) throws ContentException
	{
		return new ListeningSchedulingProperties(m_docSetExecution.getSchedulingProperties(session), getName(),
				m_docSetExecutionListener);
	}

	public DocsetConfiguration getDocsetConfiguration(ContentSession session) throws ContentException
	{
		return m_docSetExecution.getDocsetConfiguration(session);
	}

	public ContentId getId() throws ContentException
	{
		return m_docSetExecution.getId();
	}

	/**
	 * Forced run and stop go straight to the delegate without notifying the listener; only the
	 * start and end calls on the scheduling properties do that.
	 */
	public void forceSingleRun()
	{
		m_docSetExecution.forceSingleRun();
	}

	public boolean getForcedRun(boolean clearStatus)
	{
		return m_docSetExecution.getForcedRun(clearStatus);
	}

	public void setForceStop(boolean stop)
	{
		m_docSetExecution.setForceStop(stop);
	}

	public boolean getForcedStop()
	{
		return m_docSetExecution.getForcedStop();
	}
}
