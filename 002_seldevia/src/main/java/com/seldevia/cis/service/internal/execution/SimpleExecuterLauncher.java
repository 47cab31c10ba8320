package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;

/**
 * Contains a default way to launch task executers from a pool.
 */
public class SimpleExecuterLauncher implements ExecuterLauncher
{
	/**
	 * Constructs an executer launcher.
	 * @param threadPoolSize  Number of executing threads
	 * @param sequencer  A congruent sequencer that will feed the executers
	 * @param properties The CIS properties
	 */
	public SimpleExecuterLauncher(int threadPoolSize, Sequencer sequencer, CISProperties properties)
	{
		assert(threadPoolSize > 0);
		assert(sequencer != null);

		m_threadPoolSize = threadPoolSize;
		m_sequencer = sequencer;
		m_properties = properties;
	}

	/**
	 * Launches executers
	 */
	public void launchExecuters()
    {
	// Executers may be launched only once per launcher.
	assert (m_threads == null);
	assert (m_executers == null);

	ThreadFactory factory = new NamedThreadFactory("taskExecutor", true);
	m_executers = new TaskExecuter[m_threadPoolSize];
	m_threads = new Thread[m_threadPoolSize];
	for (int i = 0; i < m_threads.length; ++i)
	{
	    // Each executer builds its own ExecutionEnvironment inside its thread.
	    m_executers[i] = new TaskExecuter(m_sequencer,m_properties);
	    m_threads[i] = factory.newThread(m_executers[i]);
	    m_threads[i].start();
	}
    }

	/**
	 * Stops executers
	 * Waits for all threads to stop, otherwise logs the ones still running
	 * @param hangingThread An optional thread that will be ignored while waiting for the threads to stop
	 */
	public void stopExecuters(Thread hangingThread)
	{
		// launchExecuters must have run first, otherwise these arrays are null.
		for (TaskExecuter executer : m_executers)
		{
			// This only sets a flag. A thread that is running a task or sleeping sees it later.
			executer.requestStop();
		}

		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
			Logger.logError(this, "Abnormal executor interruption", e);
		}

		// We'll wait for the proper end of the execution but we may have a
		// wrong thread that hangs
		for (Thread thread : m_threads)
		{
			// The given thread is neither joined nor reported. A null argument matches no thread.
			if (thread.equals(hangingThread))
			{
				continue;
			}
			if (thread.isAlive())
			{
				try
				{
					// The wait is at most 1000 ms per thread. With 10 threads, stopping can take
					// about 100 + 10 × 1000 ms, roughly 10.1 s.
					thread.join(1000);
				}
				catch (InterruptedException e)
				{
					Logger.logError(this, "Unexpected executor interruption", e);
				}
			}
			// A thread that is still alive is only logged with its stack, never forced to stop.
			if (thread.isAlive())
			{
				Logger.logError(this, "Executor " + thread.getName()
				        + " cannot be stopped. JVM should be restarted. Thread is executing at: ", thread.getStackTrace());
			}
		}
	}


	/** The number of executing threads */
	private final int m_threadPoolSize;

	/** The sequencer */
	private final Sequencer m_sequencer;

	/** executers */
	private TaskExecuter[] m_executers;

	/** Executing threads */
	private Thread[] m_threads;

	/** CIS properties */
	private final CISProperties m_properties;
}
