package com.seldevia.cis.service.internal.execution;

/**
 * Standard executer launcher
 *
 */
public interface ExecuterLauncher
{
	/**
	 * Launches executers
	 */
	public void launchExecuters();

	/**
	 * Stops executers
	 * Waits for all threads to stop, otherwise reports the ones that could not be stopped.
	 * @param hangingThread An optional thread that will be ignored while waiting for the threads to stop
	 */
	public void stopExecuters(Thread hangingThread);
}
