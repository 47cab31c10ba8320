/*
 * Tests that CrashController turns documents whose risky processing never ends into persistent
 * exclusions, and separates that from hang detection. Each test runs 50 document tasks on a
 * 5-thread pool, where the tasks for the hanging indexes call startingRiskyProcessing and then
 * sleep without calling endingRiskyProcessing. It then stops the controller and builds fresh
 * detectors and controllers from the same logger and properties to check which documents are
 * excluded. A shared TestHangListener records whether the controller reported a hang, and the
 * exclusion directory is emptied before and after each test.
 */
package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.service.internal.adapter.dfc.DfcJournaledCrashDetectorTestFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TestCrashController extends YvvTestCase
    {
    private static final int THREADS_COUNT = 5;
    private static final int DOCS_COUNT = 50;
    private static final Collection<Integer> HANGING_DOC_INDEXES;
    static
        {
        HANGING_DOC_INDEXES = Arrays.asList(11, 19, 22);
        // Every hanging index must name one of the 50 generated documents, or the exclusion checks
        // would expect a document that is never processed.
        for(int docIndex : HANGING_DOC_INDEXES)
            {
            assertTrue("Invalid test settings: docIndex=" + docIndex + ", DOCS_COUNT=" + DOCS_COUNT, docIndex < DOCS_COUNT);
            }
        // Fewer hanging documents than pool threads keeps at least one thread free for normal
        // documents while the hanging tasks sleep: with 3 of 5 threads sleeping, 2 keep working.
        assertTrue("Invalid test settings: THREADS_COUNT=" + THREADS_COUNT + ", HANGING_DOC_INDEXES.size()=" + HANGING_DOC_INDEXES.size(), HANGING_DOC_INDEXES.size() < THREADS_COUNT);
        }

    private CISProperties m_properties;

    @Override
    protected void doSetUp() throws Exception
        {
		// The properties are built once per test instance and then reused, and the timeout
		// override is set before ServerProperty.validate so validation sees it.
		if (m_properties == null)
            {
			m_properties = new CISProperties();
            // testCrashDetection sleeps 2 s and asserts no hang, while testHangDetection sleeps 6
            // s and asserts a hang, so changing this value can flip those assertions.
            m_properties.setProperty_FOR_TESTS_ONLY(ClassificationProperty.HANG_DETECTION_TIMEOUT.getName(), "4");
			ServerProperty.validate(m_properties);
			} 
	
        
        // Exclusions left by an earlier test would make the opening "nothing excluded" assertions
        // fail, so the directory is emptied first.
        cleanDocExclusionDir(m_properties);
        }
    
    @Override
    protected void doTearDown()
        {
        cleanDocExclusionDir(m_properties);
        }

    public void testCrashDetection() throws Exception
        {
        // This is short enough that the hanging tasks must not trigger the hang listener, which
        // the no-hang assertions in every phase check.
        final long THREAD_HANG_SLEEP = 2 * 1000;

        UnprocessedDocLogger unprocessedDocLogger = new UnprocessedDocLogger(m_properties);
        CrashController.CrashDetector crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        TestHangListener hangListener = new TestHangListener();
        CrashController crashController = new CrashController(crashDetector, hangListener, m_properties);

        //try...finally to ensure CrashController.stop() is "always" called
        try
            {
            //Assert no documents are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                assertFalse(crashController.isDocExcluded(buildDocInfo(i)));
                }

            //Launch tasks
            Collection<Callable<Object>> tests = new ArrayList<Callable<Object>>(DOCS_COUNT);
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                // isProcessingHang picks indexes 11, 19 and 22, whose tasks start risky processing
                // and never end it.
                tests.add(new DocProcessing(buildDocInfo(i), isProcessingHang(i), crashController, THREAD_HANG_SLEEP));
                }

            ExecutorService executorService = Executors.newFixedThreadPool(THREADS_COUNT);
            try
                {
                // Tasks still unfinished after 360 s are cancelled, and get() on a cancelled
                // future throws, so a stuck run fails the test instead of waiting forever.
                Collection<Future<Object>> testResults = executorService.invokeAll(tests, 60*6, TimeUnit.SECONDS);
                for(Future<Object> testResult : testResults)
                    {
                    testResult.get(); //to make sure we get the possible ExecutionException
                    }
                }
            finally
                {
                // Shutting down in the finally block releases the pool threads even when a task's
                // exception escapes from get().
                executorService.shutdown();
                //we don't care if this returns false
                executorService.awaitTermination(60, TimeUnit.SECONDS);
                }

            //Assert: no hang detected
            assertFalse(hangListener.m_hangDetected);
            }
        finally
            {
            // Stopping ends this controller's session, and the next phase relies on that: the
            // unfinished starts of the hanging documents should then count as crashes.
            crashController.stop();
            }

        //--------------------------------------------------------------------------

        //Recreate CrashDetector and CrashController
        crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        // A fresh detector and controller over the same logger and properties must see the earlier
        // run's unfinished documents as excluded, so exclusions outlive the controller instance.
        crashController = new CrashController(crashDetector, hangListener, m_properties);

        //try...finally to ensure CrashController.stop() is "always" called
        try
            {
            //Assert only hanging document are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                // buildDocInfo creates new DocInfo objects, so a match here depends on document
                // values, not object identity. Exactly the indexes 11, 19 and 22 must be excluded.
                assertEquals("Document " + i + " should be excluded", isProcessingHang(i), crashController.isDocExcluded(buildDocInfo(i)));
                }

            //Assert: no hang detected
            assertFalse(hangListener.m_hangDetected);
            }
        finally
            {
            crashController.stop();
            }

        //--------------------------------------------------------------------------

        //Re-create CrashDetector and CrashController
        crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        // A third start checks that merely reopening neither clears the exclusions nor adds more:
        // the same three documents stay excluded.
        crashController = new CrashController(crashDetector, hangListener, m_properties);

        try
            {
            //Assert only hanging document are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                assertEquals("Document " + i + " should be excluded", isProcessingHang(i), crashController.isDocExcluded(buildDocInfo(i)));
                }

            //Assert: no hang detected
            assertFalse(hangListener.m_hangDetected);
            }
        finally
            {
            crashController.stop();
            }
        }

    public void testHangDetection() throws Exception
        {
        // The sleep is long enough that the hanging tasks should trigger hang detection in the
        // second batch.
        final long THREAD_HANG_SLEEP = 6 * 1000;

        UnprocessedDocLogger unprocessedDocLogger = new UnprocessedDocLogger(m_properties);
        TestHangListener hangListener = new TestHangListener();

        CrashController.CrashDetector crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        CrashController crashController = new CrashController(crashDetector, hangListener, m_properties);
        try
            {
            //Start processing but do not hang
            Collection<Callable<Object>> tests = new ArrayList<Callable<Object>>(DOCS_COUNT);
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                // With false, every task ends its risky processing at once, so the sleep is unused
                // and nothing should be excluded or reported as hung.
                tests.add(new DocProcessing(buildDocInfo(i), false, crashController, THREAD_HANG_SLEEP));
                }

            ExecutorService executorService = Executors.newFixedThreadPool(THREADS_COUNT);
            try
                {
                Collection<Future<Object>> testResults = executorService.invokeAll(tests, 60*6, TimeUnit.SECONDS);
                for(Future<Object> testResult : testResults)
                    {
                    testResult.get(); //to make sure we get the possible ExecutionException
                    }
                }
            finally
                {
                executorService.shutdown();
                //we don't care if this returns false
                executorService.awaitTermination(60, TimeUnit.SECONDS);
                }

            //Assert: no hang detected
            assertFalse(hangListener.m_hangDetected);

            //Assert no documents are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                assertFalse(crashController.isDocExcluded(buildDocInfo(i)));
                }

            //Restart processing with some threads hanging
            tests = new ArrayList<Callable<Object>>(DOCS_COUNT);
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                tests.add(new DocProcessing(buildDocInfo(i), isProcessingHang(i), crashController, THREAD_HANG_SLEEP));
                }

            // The first pool was shut down, so a new one is needed for the second batch.
            executorService = Executors.newFixedThreadPool(THREADS_COUNT);
            try
                {
                Collection<Future<Object>> testResults = executorService.invokeAll(tests, 60*6, TimeUnit.SECONDS);
                for(Future<Object> testResult : testResults)
                    {
                    testResult.get(); //to make sure we get the possible ExecutionException
                    }
                }
            finally
                {
                executorService.shutdown();
                //we don't care if this returns false
                executorService.awaitTermination(60, TimeUnit.SECONDS);
                }

            //Assert: hang detected
            assertTrue(hangListener.m_hangDetected);  
            }
        finally
            {
            crashController.stop();
            }

        //--------------------------------------------------------------------------

        //Re-create CrashDetector and CrashController
        crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        // After a hang was reported and the controller stopped, a restart must exclude only the
        // documents whose processing never ended.
        crashController = new CrashController(crashDetector, hangListener, m_properties);
        try
            {
            //Assert only "hanging" documents are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                assertEquals("Document " + i + " should be excluded", isProcessingHang(i), crashController.isDocExcluded(buildDocInfo(i)));
                }
            }
        finally
            {
            crashController.stop();
            }

        //--------------------------------------------------------------------------
        
        //Re-create CrashDetector and CrashController
        crashDetector = DfcJournaledCrashDetectorTestFactory.create(unprocessedDocLogger, m_properties);
        // A second restart gives the same result, so exclusions stay stable across repeated
        // restarts.
        crashController = new CrashController(crashDetector, hangListener, m_properties);
        try
            {
            //Assert only "hanging" documents are excluded
            for(int i = 0; i < DOCS_COUNT; i++)
                {
                assertEquals("Document " + i + " should be excluded", isProcessingHang(i), crashController.isDocExcluded(buildDocInfo(i)));
                }
            }
        finally
            {
            crashController.stop();
            }
        }

    /**
     * Deletes only the direct entries of the configured exclusion directory and ignores each
     * delete result. listFiles returns null for a path that is not a directory, so the directory
     * must exist.
     */
    private static void cleanDocExclusionDir(final CISProperties inProperties)
        {
        File docExclusionDir = ServerProperty.DOCUMENT_EXCLUSION_DIR.getFileValue(inProperties);
        for(File file : docExclusionDir.listFiles())
            {
            file.delete();
            }
        }

    private static DocInfo buildDocInfo(final int inDocIndex)
        {
        // The id is the decimal index, so document 11 gets id "11" and name "doc 11", with null as
        // the third argument.
        String docId = Integer.toString(inDocIndex);
        return new DocInfo(docId, "doc " + docId, null);
        }

    private static boolean isProcessingHang(final int inDocIndex)
        {
        return HANGING_DOC_INDEXES.contains(inDocIndex);
        }

    private static class TestHangListener implements CrashController.HangListener
        {
        /**
         * Volatile because hangDetected may run on a thread other than the test thread that reads
         * the flag.
         */
        volatile boolean m_hangDetected = false;
        
        @Override
        public void hangDetected(Thread inHangingThread)
            {
            m_hangDetected = true;
            }
        }

    private static class DocProcessing implements Callable<Object>
        {
        private final DocInfo m_docInfo;
        private final boolean m_processingHang;
        private final CrashController m_crashController;
        private final long m_threadHangSleep;

        DocProcessing(final DocInfo inDocInfo, final boolean inProcessingHang, final CrashController inCrashController,
                        final long inThreadHangSleep)
            {
            m_docInfo = inDocInfo;
            m_processingHang = inProcessingHang;
            m_crashController = inCrashController;
            m_threadHangSleep = inThreadHangSleep;
            }
        @Override
        public Object call() throws InterruptedException
            {
            // The pool thread's name is passed so the controller can tie the risky section to the
            // thread running it.
            m_crashController.startingRiskyProcessing(m_docInfo, Thread.currentThread().getName());
            if (m_processingHang)
                {
                // Sleeping keeps the pool thread inside the risky section, which is the state hang
                // detection and the later exclusion checks look for.
                Thread.sleep(m_threadHangSleep);
                //Do not call endingRiskyProcessing to simulate processing hanging
                }
            else
                {
                m_crashController.endingRiskyProcessing(m_docInfo);
                }
            return null;
            }
        }
    }
