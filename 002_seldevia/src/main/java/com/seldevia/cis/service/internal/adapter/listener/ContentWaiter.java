package com.seldevia.cis.service.internal.adapter.listener;

import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;

/**
 * Repository event listener, erase execution status using an internal wait lock
 * released thanks to waiting thread notification.
 */
public class ContentWaiter implements ContentListener
{
	private static final long TIMEOUT = 60000L;

	private boolean m_waitTaxoSynchroComplete;

	/**
	 * Arms the wait. Call this before starting synchronisation so that a later wait blocks.
	 */
	public synchronized void reset()
	{
		m_waitTaxoSynchroComplete = true;
	}

	public synchronized boolean isTaxoSynchroComplete()
	{
		return !m_waitTaxoSynchroComplete;
	}

	/**
	 * Blocks for at most 60000 ms and returns quietly on timeout. Check isTaxoSynchroComplete
	 * afterwards.
	 */
	public synchronized void waitTaxoSynchroComplete() throws InterruptedException
	{
		if (m_waitTaxoSynchroComplete)
			wait(TIMEOUT);
	}

	public synchronized void taxoSynchroComplete(TaxonomyHandle handle)
	{
		m_waitTaxoSynchroComplete = false;
		notifyAll();
	}
}
