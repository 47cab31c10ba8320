package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupDocHandle;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.sequencing.AnalysisTask;
import com.seldevia.cis.service.internal.sequencing.TaskProcessor;

import java.util.Random;

import junit.framework.Assert;

/**
 * A simple task processor used during unit tests.
 * <p>
 * Mark each task when processed, verify that no double process occurs and pause
 * randomly.
 * </p>
 */
public class UnitTestTaskProcessor implements TaskProcessor
{

	/**
	 * Constructor.
	 * 
	 * @param docSetCount
	 *            expected number of doc sets
	 * @param docCount
	 *            expected number of documents in a docset
	 * @param taskProcessingMaxDelay
	 *            expected max time for processing a task in ms
	 */
	public UnitTestTaskProcessor(int docSetCount, int docCount, long taskProcessingMaxDelay)
	{
		// The delay has a floor of 10 ms. The long is cast to int before the comparison.
		m_taskProcessingMaxDelay = Math.max((int) taskProcessingMaxDelay, 10);
		m_random = new Random();
		// Indices from the doc handles must stay below docSetCount and docCount, or the lookup
		// below throws ArrayIndexOutOfBoundsException.
		m_docProcessed = new boolean[docSetCount][docCount];
	}

	/**
	 * Returns number of docs the taskProcessor has processed
	 */
	public synchronized int getDocsProcessedCount()
	{
		int count = 0;
		for (boolean[] docSetProcessed : m_docProcessed)
		{
			for (boolean processed : docSetProcessed)
			{
				if (processed)
				{
					++count;
				}
			}
		}

		return count;
	}

	/**
	 * Waits randomly. It fails at the first double execution or exception.
	 */
	public synchronized void process(AnalysisTask task, ExecutionEnvironment executionEnv)
			throws ExecutionException, ContentException
	{
		// The cast means only mockup doc handles are accepted.
		MockupDocHandle docHandle = (MockupDocHandle) task.getDocHandle();
		// Verify task was processed once
		Assert.assertFalse("Document docSetIndex=" + docHandle.getDocSetIndex() + ", docIndex=" + docHandle.getDocIndex()
				+ " should not be already processed", m_docProcessed[docHandle.getDocSetIndex()][docHandle.getDocIndex()]);
		// The document is marked before pausing, so a second delivery during the pause still fails
		// the check.
		m_docProcessed[docHandle.getDocSetIndex()][docHandle.getDocIndex()] = true;

		// Pause for max m_taskProcessingMaxDelay
		try
		{
			// wait releases the monitor, so other executers can enter process during the pause.
			// With a 100 ms maximum, the pause is 1 to 100 ms.
			wait(m_random.nextInt(m_taskProcessingMaxDelay) + 1);
		}
		catch (InterruptedException e)
		{
			Assert.fail("Unexpected exception: " + e);
		}
	}

	/** Processing max delay (ms) */
	private final int m_taskProcessingMaxDelay;
	/** Random generator to provide a randomly long document processing */
	private final Random m_random;
	/**
	 * [docSetIndex][docIndex] presence table: true if document was already
	 * processed once, else false
	 */
	private final boolean[][] m_docProcessed;
}
