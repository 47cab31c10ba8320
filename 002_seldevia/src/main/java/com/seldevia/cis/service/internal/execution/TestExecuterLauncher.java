/*
 * Unit tests that run SimpleExecuterLauncher with a RoundRobinSequencer fed by mock doc sets. The
 * first test queues five doc sets of four documents and waits on the test object until
 * UnitTestTaskSetListener notifies it after the last doc set completes, then checks the counts.
 * The second test queues one hanging task and checks that stopExecuters still returns.
 */
package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupContentFactory;
import com.seldevia.cis.service.internal.adapter.mockup.execution.MockupDocSetExecution;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.sequencing.DocsetTaskSet;
import com.seldevia.cis.service.internal.sequencing.RoundRobinSequencer;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.internal.sequencing.TaskSet;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;

/**
 * Unit tests for executers
 * 
 */
public class TestExecuterLauncher extends ServiceTestCase
{

	/**
	 * Standard test. Launches a simple executer, pours tasksets in the
	 * sequencer, see if everything is done
	 * 
	 * @throws Exception
	 */
	public void testSimpleExecuterLauncher() throws Exception
	{
		Sequencer sequencer = new RoundRobinSequencer();
		UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(DOC_SET_COUNT, this);
		ContentFactory contentFactory = new MockupContentFactory(new CISProperties());
		ExecuterLauncher executerLauncher = new SimpleExecuterLauncher(EXECUTER_LAUNCHER_THREAD_POOL_SIZE, sequencer, new CISProperties());
		executerLauncher.launchExecuters();
		try
		{
			UnitTestTaskProcessor taskProcessor = new UnitTestTaskProcessor(DOC_SET_COUNT, DOC_COUNT,
			        TASK_PROCESSING_MAX_DELAY);
			// The monitor is held while tasks are queued, so the listener's notify, which
			// synchronizes on this test object, cannot fire before wait is entered and releases
			// the monitor.
			synchronized (this)
			{
				for (int i = 0; i < DOC_SET_COUNT; ++i)
				{
					DocSetExecution docsetExecution = new MockupDocSetExecution(i, DOC_COUNT);
					TaskSet taskSet = new DocsetTaskSet(docsetExecution, null, taskProcessor, testTaskSetListener,
					        contentFactory);
					sequencer.addTaskSet(taskSet);
				}
				long timeout = 3000;
				long startTime = System.currentTimeMillis();
				wait(timeout);
				// wait returns either on notify or at the timeout, so an elapsed time of at least
				// 3000 ms is treated as a timeout rather than completion.
				if ((System.currentTimeMillis() - startTime) >= timeout)
				{
					fail("Timeout DocSets processed=" + testTaskSetListener.getTasksetProcessingCompleteCount() + ", docs processed="
					        + taskProcessor.getDocsProcessedCount());
				}
			}
			assertEquals(DOC_SET_COUNT, testTaskSetListener.getTasksetProcessingCompleteCount());
			// Expects 4 × 5 = 20 documents, each marked once by the processor.
			assertEquals(DOC_COUNT * DOC_SET_COUNT, taskProcessor.getDocsProcessedCount());
		}
		finally
		{
			sequencer.stop();
			// Null means no thread is skipped while joining.
			executerLauncher.stopExecuters(null);
		}
	}

	/**
	 * Standard test. Launches a simple executer, pours one hanging task in
	 * it, and checks that stopping the executers returns
	 * 
	 * @throws Exception
	 */
	public void testStopWhileHanging() throws Exception
	{
		ContentFactory contentFactory = new MockupContentFactory(new CISProperties());
		Sequencer sequencer = new RoundRobinSequencer();
		UnitTestTaskSetListener testTaskSetListener = new UnitTestTaskSetListener(DOC_SET_COUNT, this);
		HangingTaskProcessor taskProcessor = new HangingTaskProcessor();
		DocSetExecution docsetExecution = new MockupDocSetExecution(0, 1);
		TaskSet taskSet = new DocsetTaskSet(docsetExecution, null, taskProcessor, testTaskSetListener, contentFactory);
		sequencer.addTaskSet(taskSet);
		ExecuterLauncher executerLauncher = new SimpleExecuterLauncher(EXECUTER_LAUNCHER_THREAD_POOL_SIZE, sequencer, new CISProperties());
		executerLauncher.launchExecuters();
		// Five seconds lets an executer pick up the hanging task before the stop is requested.
		Thread.sleep(5000);
		sequencer.stop();

		// The executer running the hanging task cannot finish, so stopExecuters joins it for up to
		// one second and logs it as unstoppable instead of blocking.
		executerLauncher.stopExecuters(null);
		// Releases the hanging loop so that its thread can end after the test.
		taskProcessor.stopAfterTest();
	}

	/** Test parameters */
	private static final int DOC_SET_COUNT = 5;
	private static final int DOC_COUNT = 4;
	private static final int EXECUTER_LAUNCHER_THREAD_POOL_SIZE = 10;
	private static final long TASK_PROCESSING_MAX_DELAY = 100;
}
