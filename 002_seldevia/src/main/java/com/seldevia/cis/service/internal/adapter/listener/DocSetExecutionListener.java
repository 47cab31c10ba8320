package com.seldevia.cis.service.internal.adapter.listener;

import java.util.Date;

/**
 * Told when a docset run starts and ends. The generation given to the scheduling properties is
 * forwarded unchanged.
 */
public interface DocSetExecutionListener
{
	/**
	 * This method is called when a docset execution starts for the specified docset and at the
	 * specified time.
	 */
	void receiveExecutionStarting(String docSetName, Date startDate, int generation);

	/**
	 * This method is called when a docset execution ends for the specified docset.
	 */
	void receiveExecutionTerminated(String docSetName, int generation);
}
