package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.utiltest.UtilBuffer;
import com.seldevia.cis.utiltest.UtilTest;
import com.seldevia.cis.utiltest.YvvTestCase;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.extraction.TextAppenderFactory;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.Status;

import java.io.File;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * Verifies that it is possible to execute text extraction in multiple threads.
 */
public class TestStellentTextExtractorThreading extends YvvTestCase {
  /**
   * Ten tasks run on ten pool threads, so every task starts at once and they all extract at the
   * same time.
   */
  private static final int MULTI_THREAD_TEST_THREAD_COUNT = 10;
  private static final int MULTI_THREAD_TEST_COUNT = 10;
  /**
   * Each task processes the full set of test files this many times.
   */
  private static final int MULTI_THREAD_TEST_LOOP_COUNT = 3;

  
  /**
   * Shuts down the extractor factory after each test so the next test starts from a fresh state.
   */
  @Override
  protected void doTearDown() {
    DocExtractorFactory.deInitialize();
  }


  /**
   * Runs a number of DocExtractors in multiple threads, simultaneously, on the set of available test files.
   * This is to test multiple-threading of text extraction and not the contained correctness of the extracted text.
   * The result text are compared to a reference result.
   */
  public void testMultiThreading() throws Exception {
    ExecutorService executorService = Executors.newFixedThreadPool(MULTI_THREAD_TEST_THREAD_COUNT);

    Collection<Callable<Object>> tests = new ArrayList<Callable<Object>>(MULTI_THREAD_TEST_THREAD_COUNT);

    for (int i = 0; i < MULTI_THREAD_TEST_THREAD_COUNT; i++) {
      tests.add(new TextExtractionTest(MULTI_THREAD_TEST_LOOP_COUNT, i));
    }

    // The timeout is 10 * 20 = 200 minutes. Tasks still running when it expires are cancelled.
    Collection<Future<Object>> testResults = executorService.invokeAll(tests, MULTI_THREAD_TEST_COUNT * 20, TimeUnit.MINUTES);

    // get() rethrows a task's failure or cancellation, so a failure in any thread fails the test.
    try {
      for (Future<Object> testResult : testResults) {
        testResult.get();
      }
    } finally {
      // Threads are released once every result has been read or a result has failed.
      executorService.shutdown();
      executorService.awaitTermination(1, TimeUnit.MINUTES);
    }
  }


  /**
   * Each task has its own buffer, appender and property map. The threads therefore share only the
   * extractor factory and the test files.
   */
  private class TextExtractionTest implements Callable<Object> {
    private final int m_testLoopCount; // the number of times the set of available test files is processed in one thread
    private final boolean m_writeExtractedTexts; // debug mode: extracted texts saved as text files
    private final int m_threadNum;


    private TextExtractionTest(int testLoopCount, int threadNum) {
      m_testLoopCount = testLoopCount;
      // Only thread 0 writes its texts, so ten threads never write the same debug files.
      m_writeExtractedTexts = (threadNum == 0);
      m_threadNum = threadNum;
    }


    public Object call() throws IOException {
      // Every thread lists the same files in the same order. This lets every thread's results be
      // compared with one shared set of references.
      File[] testFiles = getResources().listTestFiles(null, false);

      Assert.assertTrue("No test file found", testFiles.length != 0);

      CharBuffer textBuffer = UtilBuffer.createTextBuffer();
      TextAppender textAppender = TextAppenderFactory.create(textBuffer);
      Map<String, String> docProperties = new HashMap<String, String>();

      // The buffer and appender are reused across files and loops. reset() and clear() below stop
      // text or properties from one file leaking into the next.
      for (int i = 0; i < m_testLoopCount; ++i) {
        // mark all available test files for processing over and over again

        String[] results = new String[testFiles.length];

        for (int j = 0; j < testFiles.length; ++j) {
          File testFile = testFiles[j];
          DocExtractor textExtractor = DocExtractorFactory.createFileExtractor(testFile);

          if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, String.format("BEGIN: Thread %d File %s%n", m_threadNum, testFile));
          }

          textAppender.reset();
          docProperties.clear();
          ProcessingStatus extractionStatus = textExtractor.extract(textAppender, docProperties);

          // Any status other than SUCCESS, including a warning, fails this thread.
          if (extractionStatus.getStatus() != Status.SUCCESS) {
            String errorMessage =
                String.format("%nThread:%d File:%s Status:%s%n  Message:%s", m_threadNum, testFile, extractionStatus.getStatus(), extractionStatus.getIssueMessage());
            throw new IllegalStateException(errorMessage);
          }

          // append() rewinds the position to 0, so toString() returns the whole extracted text.
          results[j] = textBuffer.toString();

          if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, String.format("DONE: Thread %d File %s%n", m_threadNum, testFile));
          }
        }

        // test that all extracted text are equal to reference text
        // (this is mostly done to verify multi-threading and not really for checking correctness of extraction itself)
        boolean isFirstLoop = (i == 0);
        // Debug texts are written only on the first loop. Later loops just compare.
        UtilTest.assertEqualRef(testFiles, results, m_writeExtractedTexts && isFirstLoop, getResources());
      }

      return null;
    }
  }

}
