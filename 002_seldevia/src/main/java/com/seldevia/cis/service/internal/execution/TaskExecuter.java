package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.internal.sequencing.Task;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;

/**
 * The standard task executer. Must be used in a pool.
 * <p>
 * Exceptions thrown by a task are logged, but not propagated.
 * </p>
 */
class TaskExecuter implements Runnable
{

	/**
	 * Constructs an executer.
	 * 
	 * @param sequencer
	 *            A congruent sequencer that will feed the executers
	 * @param properties
	 *            CIS properties
	 */
	TaskExecuter(Sequencer sequencer, CISProperties properties)
	{
		m_sequencer = sequencer;
		m_stopRequested = false;
		m_properties = properties;
	}

	/**
	 * Thread method. <br>
	 * Fetches tasks and executes it.
	 */
	public void run()
	{
		try
		{
			// Created inside run so that the environment binds to this executer's thread.
			ExecutionEnvironment executionEnv = new ExecutionEnvironment(m_properties);
			// The stop flag is checked only between tasks. A running task always completes, and an
			// idle thread may sleep up to 1 s before it notices.
			while (!m_stopRequested)
			{
				Task task = m_sequencer.nextTask();
				if (task == null)
				{
					if (Logger.isDebugEnabled(this))
					{
						Logger.logDebug(this, "Null task returned by sequencer, waiting one second");
					}
					// An interrupt here skips the per-task catch, reaches the outer Throwable
					// catch and ends the thread.
					Thread.sleep(1000);
					continue;
				}
				if (Logger.isDebugEnabled(this))
				{
					Logger.logDebug(this, "Executing task on thread " + Thread.currentThread().getName());
				}
				try
				{
					task.execute(executionEnv);
				}
				catch (Exception e)
				{
					Logger.logError(this, "Exception while executing task " + task, e);
				}
			}
		}
		catch (OutOfMemoryError e)
		{
			Logger.logError(this, "EXECUTION THREAD ERROR, THREAD IS DYING!", e);
			// Free memory before and after the GC is measured only for the log. The thread still
			// ends.
			long beforeGC = Runtime.getRuntime().freeMemory();
			System.gc();
			long afterGC = Runtime.getRuntime().freeMemory();
			Logger.logError(this, String.format("FOR INFORMATION ONLY: GC CALLED Before:%d After:%d", beforeGC, afterGC));
		}
		catch (Throwable e)
		{
			Logger.logError(this, "EXECUTION THREAD ERROR, THREAD IS DYING!", e);
		}
	}

	/**
	 * Ask the executer to stop after task completion if it belongs to a thread
	 * pool
	 */
	void requestStop()
	{
		m_stopRequested = true;
	}

	/** The sequencer */
	private final Sequencer m_sequencer;

	/** Stop request pending */
	private volatile boolean m_stopRequested;

	/** The CIS properties */
	private final CISProperties m_properties;
}
