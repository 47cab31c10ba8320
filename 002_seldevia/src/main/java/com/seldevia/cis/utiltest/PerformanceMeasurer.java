package com.seldevia.cis.utiltest;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Performance measurer.
 * <p>
 * Asks a pluggable test input provider and feed the test factory with the
 * inputs provided.
 *
 */
public class PerformanceMeasurer
{

    /**
     * Default number of threads used to run the performance test.
     */
    public static final int THREAD_COUNT_DEFAULT = 4;

    /**
     * Default number of files to classify.
     */
    public static final int FILE_COUNT_DEFAULT = 200;

    /**
     * Default number of files to use for warm up.
     */
    public static final int WARMUP_FILE_COUNT_DEFAULT = 200;

    /**
     * Creates a new test performance measurer for the specified test factory
     * and the inputs provider.
     *
     * @param args
     *            program arguments:
     *            <ul>
     *            <li> -threads: number of threads used run the performance
     *            test
     *            <li> -files (or -tests): number of files to classify
     *            <li> -warmUpFiles (or -warmUpTests): number of files to use
     *            for warm up
     *            </ul>
     */
    public PerformanceMeasurer(String[] args)
    {
        parseArgs(args);
    }

    /**
     * Measures the performance of the tests created by of the test factory.
     *
     * @param testTitle
     *            title to describe the type of test measured
     * @param performanceTestFactory
     *            factory able to create tests
     * @param testInputs
     *            the inputs to use for the tests (using twice the same input
     *            (the same object reference) should be avoided as it may
     *            alter performances)
     * @throws Exception
     *             if cannot perform the performance test
     */
    public void measurePerformances(String testTitle, PerformanceTestFactory performanceTestFactory,
            Object[] testInputs) throws Exception
    {
        // Print test parameters
        System.out.println("Performance test - " + testTitle);
        System.out.println("-----------------------------------------------------------------");
        System.out.println("Threads=" + m_threadCount);
        System.out.println("Files=" + m_fileCount);
        System.out.println("Warm up files=" + m_warmUpFileCount);
        System.out.println("-----------------------------------------------------------------");

        // Warm up (to load classes etc.)
        System.out.print("Warming up...");
        // The warm-up uses its own provider and is not timed.
        runPerformanceTests(m_warmUpFileCount, performanceTestFactory, testInputs);
        System.out.println("done");

        // Run test
        System.out.print("Measuring performances for " + m_fileCount + " documents to process with " + m_threadCount
                + " thread(s)...");
        // The timing includes creating, starting and joining the threads.
        long startTime = System.currentTimeMillis();
        runPerformanceTests(m_fileCount, performanceTestFactory, testInputs);
        // Milliseconds are converted to seconds as a float. For example, 2500 ms gives 2.5 s.
        float runTime = (System.currentTimeMillis() - startTime) / 1000.0F;
        System.out.println("done");

        // Print result
        System.out.println("Run time = " + runTime + " seconds");
        // Float division, so a 0 s run prints Infinity. For example, 200 files in 2.5 s gives
        // 80.0.
        System.out.println("Documents per second=" + m_fileCount / runTime);
    }

    /**
     * Parses the main method parameters.
     *
     * @param args
     *            arguments
     */
    private void parseArgs(String[] args)
    {
        // Unknown arguments are ignored. A flag given as the last argument throws
        // ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-threads"))
            {
                // ++i consumes the value that follows the flag.
                m_threadCount = Integer.parseInt(args[++i]);
            }
            else if (arg.equalsIgnoreCase("-files") || arg.equalsIgnoreCase("-tests"))
            {
                m_fileCount = Integer.parseInt(args[++i]);
            }
            else if (arg.equalsIgnoreCase("-warmUpFiles") || arg.equalsIgnoreCase("-warmUpTests"))
            {
                m_warmUpFileCount = Integer.parseInt(args[++i]);
            }
        }
    }

    /**
     * Runs the performance test.
     *
     * @param testCount
     *            number of classification to do
     * @param performanceTestFactory
     *            factory able to create tests
     * @param testInputs
     *            the inputs to use for the tests
     * @throws Exception
     *             if performance test fails
     */
    private void runPerformanceTests(int testCount, PerformanceTestFactory performanceTestFactory, Object[] testInputs)
            throws Exception
    {
        // Create test input provider
        PerformanceInputProvider testInputProvider = new PerformanceInputProvider(testInputs, testCount);

        // Execute tests
        Collection<Thread> threads = new ArrayList<Thread>(m_threadCount);
        // Each thread gets its own Runnable, but all of them share one input provider.
        for (int i = 0; i < m_threadCount; i++)
        {
            // Create test
            Runnable test = performanceTestFactory.createPerformanceTest(testInputProvider);

            // Create and start thread that executes the test
            Thread thread = new Thread(test);
            // Daemon threads do not keep the JVM alive if the run is abandoned.
            thread.setDaemon(true);
            thread.setName("TestClassifier_measurePerformances_" + i);
            thread.start();
            threads.add(thread);
        }

        // Waits for end of test
        for (Thread thread : threads)
        {
            // Waits for all threads, so the measured time lasts until the slowest thread ends.
            thread.join();
        }
    }

    /**
     * Number of threads to use to run the performance test.
     */
    private int m_threadCount = THREAD_COUNT_DEFAULT;

    /**
     * Number of files to classify.
     */
    private int m_fileCount = FILE_COUNT_DEFAULT;

    /**
     * Number of warmup files to classify.
     */
    private int m_warmUpFileCount = WARMUP_FILE_COUNT_DEFAULT;

}
