/*
 * Wraps a real docset execution for simulation. Its document handles are replayed up to a fixed
 * count, and its scheduling properties are passed through MockupAdapterTypedFactory.createMockup.
 * It keeps its own forced-run flag, while every other call, including force-stop, goes to the
 * wrapped execution.
 */
package com.seldevia.cis.service.internal.adapter.mockup.simulation;

import com.seldevia.cis.service.internal.adapter.mockup.MockupAdapterTypedFactory;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;

public class MockupDocSetExecution implements DocSetExecution {
	private final DocSetExecution m_docSetExecution;
	private final int m_simulatedSize;
	private boolean m_forceRun;


	public MockupDocSetExecution(DocSetExecution docSetExecution, int simulatedSize) {
		m_docSetExecution = docSetExecution;
		m_simulatedSize = simulatedSize;
		// Starts set, so the first getForcedRun reports a forced run even if forceSingleRun was
		// never called.
		m_forceRun = true;
	}

	public void refreshContent(ContentSession session) throws ContentException {
		m_docSetExecution.refreshContent(session);
	}

	public boolean isQueueBoundDocset() throws ContentException {
		return m_docSetExecution.isQueueBoundDocset();
	}
	public boolean isDefaultDocset() throws ContentException {
		return m_docSetExecution.isDefaultDocset();
	}

	public ContentIterator<DocHandle> getDocHandles(ContentSession session) throws ContentException {
		// Each call builds a fresh replaying iterator over a fresh iterator of the real docset.
		return new MockupContentIterator<DocHandle>(m_docSetExecution.getDocHandles(session), m_simulatedSize);

	}

	public String getName() throws ContentException {
		return m_docSetExecution.getName();
	}

	public String getTypeId() {
		return m_docSetExecution.getTypeId();
	}

	public SchedulingProperties getSchedulingProperties(ContentSession session) throws ContentException {
		SchedulingProperties schedulingProperties = m_docSetExecution.getSchedulingProperties(session);
		return MockupAdapterTypedFactory.createMockup(schedulingProperties);
	}

	public ContentId getId() throws ContentException {
		return m_docSetExecution.getId();
	}

	public void forceSingleRun(){
		m_forceRun = true;
	}

	public boolean getForcedRun(boolean clearStatus){
		// Returns the flag as it was and clears it only when clearStatus is true. Starting from
		// true, getForcedRun(false) gives true and keeps it, getForcedRun(true) gives true and
		// clears it, and a further getForcedRun(true) gives false until forceSingleRun sets it
		// again.
		boolean temp = m_forceRun;
		m_forceRun &= !clearStatus;
		return temp;
	}

	public void setForceStop(boolean stop){
		m_docSetExecution.setForceStop(stop);
	}

	public boolean getForcedStop(){
		return m_docSetExecution.getForcedStop();
	}

	public DocsetConfiguration getDocsetConfiguration() throws ContentException
	{
		return m_docSetExecution.getDocsetConfiguration();
	}

}
