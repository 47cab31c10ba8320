package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import junit.framework.TestCase;

/**
 * Root class of all CIS unit tests.
 *
 */
public abstract class CisTestCase extends TestCase
{

    /**
     * Creates a new CIS module unit test related to the specified module.
     *
     * @param module
     *            name of the module the unit test is related to
     */
    public CisTestCase(String module)
    {
        this(module, true);
    }

    /**
     * Creates a new CIS module unit test related to the specified module.
     *
     * @param module
     *            name of the module the unit test is related to
     * @param checkThreads
     *            <code>true</code> if thread usages must be checked,
     *            <code>false</code> otherwise
     */
    public CisTestCase(String module, boolean checkThreads)
    {
        m_checkThreads = checkThreads;
        m_resources = new Resources(this, module);

        // Records the order of the unit test
        recordUnitTestOrder();
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to check threads usages.
     */
    @Override
    public final void runBare() throws Throwable
    {
        // Test
        Logger.logDebug(CisTestCase.class, "Starting test: " + getClass().getName() + "." + getName() + "()");
        // JUnit runs setUp, the test and tearDown here. The checks below run after tearDown, so
        // doTearDown must stop threads and release resources. If the test throws, the checks are
        // skipped.
        super.runBare();
        Logger.logDebug(CisTestCase.class, "Test done");

        // Check threads usages (if requested)
        if (m_checkThreads)
        {
            checkNoNewThread();
        }

        // Checks that releasable resources created/taken during the test have
        // been released
        checkReleasedResources();
    }

    /**
     * {@inheritDoc}
     *
     * Prepares unit test for execution for <code>runBare()</code>.
     */
    @Override
    protected final void setUp() throws Exception
    {
        // Log
        Logger.logDebug(CisTestCase.class, "test " + getClass().getName() + "." + getName() + "() setup");

        // Super method
        super.setUp();

        // Reset data
        releaseAllocatedDirectBuffers();
        // The snapshot is taken after buffers are released and before doSetUp. Threads started in
        // doSetUp therefore count as new and must be stopped by the end of the test.
        if (m_checkThreads)
        {
            m_threads = listThreads();
        }
        // The registry and thread locals are reset before doSetUp, so only what doSetUp and the
        // test take is checked and read.
        ReleasableResourceMonitor.clearResourceRegistry();
        s_threadLocalFactory.clearAllThreadLocals();

        // Executes sub-classes code
        doSetUp();
    }

    /**
     * Performs whatever initialization required by sub-classes before the
     * unit test is executed.
     *
     * @throws Exception
     *             if cannot perform some initialization
     */
    protected void doSetUp() throws Exception
    {
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to introduce a hook to clean state after execution of
     * <code>runBare()</code> of sub-classes.
     */
    @Override
    protected final void tearDown() throws Exception
    {
        // Log
        Logger.logDebug(CisTestCase.class, "test " + getClass().getName() + "." + getName() + "() teardown");

        // Clean code specific to sub-classes
        doTearDown();

        // Super method
        super.tearDown();
    }

    /**
     * Performs whatever cleaning operations required by sub-classes after the
     * unit test has been executed.
     *
     * @throws Exception
     *             if cannot clean state
     */
    protected void doTearDown() throws Exception
    {
    }

    /**
     * @return the resources
     */
    protected Resources getResources()
    {
        return m_resources;
    }

    /**
     * Returns the class name prefixes of threads to ignore when threads are
     * checked (in addition to the thread classes to ignore in
     * <code>CisTestCase</code>).
     * <p>
     * Can be overridden by sub-classes. By default, no thread is ignored.
     * <p>
     * Note that for root unit tests (like <code>GenyvvTestCase</code>), it is
     * better to modify these classes directly, so that all their sub-classes
     * ignore the requested threads.
     *
     * @return prefixes of the names of the classes corresponding to threads
     *         to ignore, <code>null</code> if no particular thread is to be
     *         ignored.
     */
    protected String[] getAllowedThreadsClassPrefixes()
    {
        return null;
    }

    /**
     * Creates the file used to store the order of the unit test, if needed,
     * otherwise returns <code>null</code>.
     * <p>
     * Deletes the oldest file when there are too many.
     *
     * @return a reference to the unit test order file, if needed, otherwise
     *         <code>null</code>.
     */
    private static File createUnitTestOrderFile()
    {
        // Checks whether the unit test order is to be recorded
        if (UnitTestsInOrder.UNIT_TESTS_ORDER_ENABLED)
        {
            // Nothing is recorded when tests run in a fixed order; UNIT_TESTS_ORDER_FILE is then
            // null.
            return null;
        }

        // Lists files
        File[] unitTestsOrderFiles = UnitTestsInOrder.listUnitTestsOrderFiles();

        // Removes out-dated files
        if (unitTestsOrderFiles.length > MAX_UNIT_TESTS_ORDER_FILES)
        {
            // At most one file is deleted per run. With 6 existing files, one is removed and the
            // new one makes 6 again. The result of delete() is ignored.
            File oldestFile = selectOldestFile(unitTestsOrderFiles);
            oldestFile.delete();
        }

        // Creates the file in the result directory
        try
        {
            Resources resources = new Resources(null);
            // createTempFile adds a unique part between prefix and suffix, so each run gets its
            // own file.
            return File.createTempFile("unit_tests_order_", ".txt", resources.getResultDir());
        }
        catch (IOException e)
        {
            // Make the error visible but ignore it
            System.err.println("Cannot create unit test order file\n" + e);
            return null;
        }

    }

    /**
     * Returns the oldest file among the specified files.
     *
     * @param files
     *            files to check
     * @return the oldest file among the specified files
     */
    private static File selectOldestFile(File[] files)
    {
        assert files.length != 0;
        File oldestFile = files[0];
        // lastModified() returns 0 for a file that cannot be read, so such a file is chosen first.
        long oldestTime = Long.MAX_VALUE;
        for (File file : files)
        {
            long modifiedTime = file.lastModified();
            if (modifiedTime < oldestTime)
            {
                oldestTime = modifiedTime;
                oldestFile = file;
            }
        }
        return oldestFile;
    }

    /**
     * Records the order of the unit test in {@link #UNIT_TESTS_ORDER_FILE},
     * unless unit tests order is enabled.
     */
    private void recordUnitTestOrder()
    {
        // Skips if the file was not created or if the test has already been
        // recorded
        if ((s_lastUnitTest == null || !getClass().equals(s_lastUnitTest))
                && UNIT_TESTS_ORDER_FILE != null
                && !UnitTestsInOrder.UNIT_TESTS_ORDER_ENABLED)
        {
            // Records the unit test order
            s_lastUnitTest = getClass();

            // Writes
            try
            {
                // Opened in append mode so the classes accumulate in run order.
                Writer writer = new FileWriter(UNIT_TESTS_ORDER_FILE, true);
                try
                {
                    writer.write(getClass().getName() + "\n");
                }
                finally
                {
                    writer.close();
                }
            }
            catch (IOException e)
            {
                // Make the error visible but ignore it
                System.err.println("Cannot record unit test order\n" + e);
            }
        }
    }

    /**
     * Releases the direct buffers allocated within all previous unit tests
     * so that they can be reused.
     */
    private void releaseAllocatedDirectBuffers()
    {
        // Releases direct buffers allocated since previous unit test
        if (s_firstUnitTestRun)
        {
            // Buffers from all previous tests become reusable, so repeated tests do not keep
            // allocating native memory.
            BUFFER_ALLOCATOR.releaseAllocatedBuffers();
        }

        // Performs initializations only once
        else
        {
            // First overall call => need to remember not to run initialization
            // code to run only once,...
            s_firstUnitTestRun = true;

            // ...and to set the buffer factory to be used by the
            // DirectBufferManager
            DirectBufferManager.setDirectBufferFactory(BUFFER_ALLOCATOR);
        }
    }

    /**
     * Checks that no new thread still running exists.
     */
    private void checkNoNewThread()
    {
        try
        {
            Collection<Thread> unstoppedNewThreads = detectUnstoppedNewThreads();
            // null means every new thread stopped or was allowed within the waiting time.
            if (unstoppedNewThreads != null)
            {
                System.err.println(buildUnstoppedThreadsMessage(unstoppedNewThreads));
                fail("Some threads started during the unit test are still active; they must be stopped. ("
                        + unstoppedNewThreads.size() + " unstopped thread(s))");
            }
        }
        catch (InterruptedException e)
        {
            fail("Interrupted (" + e.getMessage() + ")");
        }
    }

    /**
     * Detects unstopped new threads.
     * <p>
     * Detection is done as follows: if there are new threads on exit of the
     * test, wait a little for them to stop themselves. Do this maximum several
     * times.
     *
     * @return a collection of the unstopped new threads, <code>null</code> if
     *         no unstopped new thread was detected.
     * @throws InterruptedException
     *             if interrupted while sleeping
     */
    private Collection<Thread> detectUnstoppedNewThreads() throws InterruptedException
    {
        // Initialize
        int checkNumber = 0;

        // Detection loop
        while (true)
        {
            // Compute new threads while ignoring the allowed ones
            Collection<Thread> newThreads = doDetectUnstoppedNewThreads();
            if (newThreads.isEmpty())
            {
                // Returns as soon as no disallowed new thread is left, without waiting further.
                return null;
            }

            // Checks whether done
            if (checkNumber == MAX_THREAD_CHECK)
            {
                // Fails
                return newThreads;
            }

            // Wait for thread to stop itself
            Thread.sleep(2000);
            ++checkNumber;
        }
    }

    /**
     * Performs the actual detection of unstopped new threads.
     *
     * @return a collection of the unstopped new threads, empty if no
     *         unstopped new thread was detected.
     */
    private Collection<Thread> doDetectUnstoppedNewThreads()
    {
        // Initialize
        Collection<Thread> newThreads = new ArrayList<Thread>();

        // Compute result
        for (Thread thread : listThreads())
        {
            // A thread counts as new only if it was not in the snapshot taken in setUp.
            if (!m_threads.contains(thread))
            {
                newThreads.add(thread);
            }
        }

        // Removes the allowed new threads
        removeAllowedThreads(newThreads);

        // Return result
        return Collections.unmodifiableCollection(newThreads);
    }

    /**
     * List active threads.
     *
     * @return thread collection
     */
    private static Collection<Thread> listThreads()
    {
        // Initialize
        Thread[] threadBuffer = new Thread[Thread.activeCount() * 2];

        // Enumerate threads
        int threadCount = Thread.currentThread()
                .getThreadGroup()
                .enumerate(threadBuffer);

        // Check that the enumerated threads fit in the buffer
        assert threadCount <= threadBuffer.length;

        // Create thread set
        Collection<Thread> threads = new HashSet<Thread>(threadCount);
        for (int i = 0; i < threadCount; i++)
        {
            threads.add(threadBuffer[i]);
        }
        return threads;
    }

    /**
     * Removes new threads that are allowed to be started during the unit test.
     *
     * @param newThreads
     *            collection of new threads detected
     */
    private void removeAllowedThreads(Collection<Thread> newThreads)
    {
        // Initialize
        Collection<String> allowedThreadsClassPrefixes = getAllAllowedThreadsClassPrefixes();

        // Removes allowed threads (that start with an allowed thread class)
        Iterator<Thread> newThreadIterator = newThreads.iterator();
        OUTTER: while (newThreadIterator.hasNext())
        {
            // Get stack trace
            StackTraceElement[] threadStackTrace = newThreadIterator.next()
                    .getStackTrace();
            // A thread with an empty stack trace (not started or already ended) cannot match a
            // prefix and stays in the list.
            if (threadStackTrace != null && threadStackTrace.length != 0)
            {
                // Inspect stack trace
                for (StackTraceElement threadStackTraceElt : threadStackTrace)
                {
                    // Ignore allowed threads
                    String className = threadStackTraceElt.getClassName();
                    // A thread is allowed if any frame of its stack has a class name starting with
                    // an allowed prefix.
                    for (String allowedThreadClassPrefix : allowedThreadsClassPrefixes)
                    {
                        if (className.startsWith(allowedThreadClassPrefix))
                        {
                            newThreadIterator.remove();
                            // Moves on to the next thread right after removing this one; a second
                            // remove() on the same element would throw IllegalStateException.
                            continue OUTTER;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an aggregated collection of all class name prefixes of allowed
     * threads from default ones and ones coming from sub-classes.
     *
     * @return thread class name prefix collection
     */
    private Collection<String> getAllAllowedThreadsClassPrefixes()
    {
        // Initialize
        String[] allowedThreadsClassPrefixes = getAllowedThreadsClassPrefixes();
        if (allowedThreadsClassPrefixes == null)
        {
            return DEFAULT_ALLOWED_THREADS_CLASS_PREFIXES;
        }

        // Compute result
        Collection<String> allAllowedThreadsClassPrefixes = new ArrayList<String>(
                DEFAULT_ALLOWED_THREADS_CLASS_PREFIXES);
        allAllowedThreadsClassPrefixes.addAll(Arrays.asList(allowedThreadsClassPrefixes));

        // Return result
        return allAllowedThreadsClassPrefixes;
    }

    /**
     * Builds a message about unstopped threads.
     *
     * @param unstoppedThreads
     *            unstopped threads
     * @return message
     */
    private String buildUnstoppedThreadsMessage(Collection<Thread> unstoppedThreads)
    {
        // Initialize
        StringBuilder allStackTracesMsg = new StringBuilder();
        allStackTracesMsg.append("\nUnstopped threads detected. Printing unstopped threads:");
        allStackTracesMsg.append("\n").append(
                "==========================================================================================");

        // Iterate through thread set
        for (Thread unstoppedThread : unstoppedThreads)
        {
            // Print all new threads detected
            if (!m_threads.contains(unstoppedThread))
            {
                // Print thread
                allStackTracesMsg.append("\n").append(unstoppedThread);

                // Print stack trace
                for (StackTraceElement stackTraceElt : unstoppedThread.getStackTrace())
                {
                    allStackTracesMsg.append("\n    at ").append(stackTraceElt);
                }
            }
        }

        // End
        allStackTracesMsg.append("\n").append(
                "==========================================================================================");

        // Return
        return allStackTracesMsg.toString();
    }

    /**
     * Checks that all releasable resources created/taken during the test have
     * been released.
     */
    private void checkReleasedResources()
    {
        // The registry was cleared in setUp, so only resources taken since then are reported.
        if (ReleasableResourceMonitor.detectsUnreleasedResources())
        {
            // Log
            System.err.println(ReleasableResourceMonitor.getUnreleasedResourcesReport());

            // Fail
            fail("Some releasable resources created/taken during the unit test have not been released; they must be released.");
        }
    }

    /**
     * Path for module resources.
     */
    private final Resources m_resources;

    /**
     * Determines whether the threads have to be checked before and after
     * running the test case to see whether they are any differences.
     */
    private final boolean m_checkThreads;

    /**
     * Thread set recorded before running the test case.
     */
    private Collection<Thread> m_threads;

    /**
     * Thread class name prefix ignored by default by thread detection.
     */
    private static final Collection<String> DEFAULT_ALLOWED_THREADS_CLASS_PREFIXES = Arrays
            .asList(new String[] { "com.seldevia.fc", "java.util.TimerThread" });

    /**
     * Number of checks done to wait for threads to be stopped.
     */
    private static final int MAX_THREAD_CHECK = 5;

    /**
     * Maximum number of unit test order files to keep.
     */
    private static final int MAX_UNIT_TESTS_ORDER_FILES = 5;

    /**
     * File receiving the order in which unit tests are run.
     */
    private static final File UNIT_TESTS_ORDER_FILE = createUnitTestOrderFile();

    /**
     * Manager of direct buffers to be used in unit tests.
     */
    private static final CisTestBufferFactory BUFFER_ALLOCATOR = new CisTestBufferFactory();

    /**
     * Factory of {@link ThreadLocal} to be used in unit tests.
     */
    private static CisTestThreadLocalFactory s_threadLocalFactory;

    /**
     * Determines whether the unit test is the first; if so, initialization
     * done only once must be run so that <code>BUFFER_ALLOCATOR</code> is
     * set as the direct buffer factory.
     */
    private static boolean s_firstUnitTestRun;

    /**
     * Last unit test run.
     */
    private static Class<?> s_lastUnitTest;

    /**
     * Initialization.
     */
    static
    {
        // DFC - use the development BOF registry file (except when run
        // against BOF production)
        try
        {
            // parseBoolean returns false when the property is unset, so the development registry
            // is used by default.
            boolean remote = Boolean.parseBoolean(System.getProperty("cis.test.bof2.prod"));
            if (!remote)
            {
                File file = FileUtil.getFileFromClasspath("bof-dev.properties");
                System.setProperty("dfc.development.bof.registry_file", file.getAbsolutePath());
            }
        }
        catch (FileNotFoundException e)
        {
            // The file is required for the development registry; without it the class cannot load.
            throw new ExceptionInInitializerError(e);
        }

        // Initialize
        DirectBufferManager.setDirectBufferFactory(new CisTestForbiddenBufferFactory());
        s_threadLocalFactory = new CisTestThreadLocalFactory();
        ThreadLocalManager.setThreadLocalFactory(s_threadLocalFactory);
    }

}
