/*
 * Test task processor whose process call holds its executer thread in a loop, sleeping 100 ms at a
 * time, until another thread calls stopAfterTest and sets the volatile flag.
 */
package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.sequencing.AnalysisTask;
import com.seldevia.cis.service.internal.sequencing.TaskProcessor;

/**
 * A task processor that hangs
 */
class HangingTaskProcessor implements TaskProcessor
{
	
	/**
	 * Tells to stop hanging
	 */
	void stopAfterTest()
	{
		m_stopOrder = true;
	}

	/**
	 * Does nothing, hanging
	 */
	public void process(AnalysisTask task, ExecutionEnvironment executionEnv)
	{
		while (!m_stopOrder)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				// An interrupt is caught and the loop continues, so only stopAfterTest ends the
				// hang.
				System.out.println("Task interrupted, but still running");
			}
			catch (Throwable t)
			{
				System.err.println("Error in task");
				t.printStackTrace();
			}
		}

		return;
	}

	/**
	 * Stop constraint
	 */
	private volatile boolean m_stopOrder = false;
}
