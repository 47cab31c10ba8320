package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.sequencing.TaskSetListener;

import junit.framework.Assert;

/**
 * A simple task set listener used during unit tests.
 * <p>
 * Increments a counter at each notification. Calls notify() on
 * m_completionWaiter when the invocation counter equals expected count of
 * processed doc sets.
 * </p>
 */
public class UnitTestTaskSetListener implements TaskSetListener
{

	/**
	 * Constructor.
	 * 
	 * @param taskSetCount
	 *            expected number of doc sets
	 * @param completionWaiter
	 *            the object on which notify() is called at last notification
	 */
	public UnitTestTaskSetListener(int taskSetCount, Object completionWaiter)
	{
		m_taskSetCount = taskSetCount;
		m_completionWaiter = completionWaiter;
		m_tasksetProcessingCompleteCount = 0;
	}

	/**
	 * Returns the invocation counter
	 */
	public synchronized int getTasksetProcessingCompleteCount()
	{
		return m_tasksetProcessingCompleteCount;
	}

	/**
	 * Increments invocation counter.
	 */
	public synchronized void tasksetProcessingComplete(Exception sampleError, int numProcessedDocs, int numErrorDocs)
	{
		// The method is synchronized because several executer threads report completions
		// concurrently.
		++m_tasksetProcessingCompleteCount;
		// More completions than expected fails here, on the executer's thread.
		Assert.assertTrue(m_tasksetProcessingCompleteCount <= m_taskSetCount);
		if (m_tasksetProcessingCompleteCount == m_taskSetCount)
		{
			// Call waiter only when the max number of invocations has been
			// reached
			synchronized (m_completionWaiter)
			{
				// notify requires holding the waiter's monitor. This takes it while still holding
				// this listener's lock.
				m_completionWaiter.notify();
			}
		}
	}

	/** Processing complete max count */
	private final int m_taskSetCount;
	/** invocation counter */
	private int m_tasksetProcessingCompleteCount;
	/** completion waiter */
	private final Object m_completionWaiter;
}
