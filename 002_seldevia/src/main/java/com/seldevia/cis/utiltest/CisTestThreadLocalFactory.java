package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.buffer.ThreadLocalFactory;
import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.shared.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@link ThreadLocalFactory} to be used in unit tests.
 * <p>
 * This class makes sure all thread locals are cleared in each thread at some
 * time during the test (marked for clearing in
 * {@link CisTestCase#setUp()} and actually cleared in
 * {@link ClearableThreadLocal#get()}).
 *
 */
public class CisTestThreadLocalFactory implements ThreadLocalFactory
{

    /**
     * {@inheritDoc}
     */
    public <T> ThreadLocal<T> createThreadLocal()
    {
        // Each thread local is recorded so that setUp can reset it through clearAllThreadLocals().
        ClearableThreadLocal<T> threadLocal = new ClearableThreadLocal<T>();
        recordThreadLocal(threadLocal);
        return threadLocal;
    }

    /**
     * {@inheritDoc}
     */
    public <T> ThreadLocal<T> createThreadLocal(final ThreadLocalFactory.InitialValueProvider<T> initialValueProvider)
    {
        // Create thread local
        ClearableThreadLocal<T> threadLocal = new ClearableThreadLocal<T>()
        {

            @Override
            protected T initialValue()
            {
                // Called every time the value is initialized again, including after each forced
                // clear in get().
                return initialValueProvider.provideInitialValue();
            }
        };

        // Record thread local
        recordThreadLocal(threadLocal);

        // Return
        return threadLocal;
    }

    /**
     * Clears all thread local variables created with this factory.
     */
    synchronized void clearAllThreadLocals()
    {
        for (ClearableThreadLocal threadLocal : m_threadLocals)
        {
            // Values are not removed here. Each thread drops its own value on its next get(),
            // since remove() only reaches the calling thread.
            threadLocal.removeForAllThreads();
        }
    }

    /**
     * Adds the specified thread local to the all thread locals recorded.
     *
     * @param threadLocal
     *            thread local to record
     */
    private synchronized void recordThreadLocal(ClearableThreadLocal threadLocal)
    {
        m_threadLocals.add(threadLocal);
    }

    /**
     * Collection of all thread local recorded.
     */
    private Collection<ClearableThreadLocal> m_threadLocals = new ArrayList<ClearableThreadLocal>();

    /**
     * {@link ThreadLocal} that make sure the thread local added was cleared
     * at least once for the thread that reads it.
     */
    private static class ClearableThreadLocal<T> extends ThreadLocal<T>
    {

        /**
         * {@inheritDoc}
         * <p>
         * Clears the thread local the first time it is read in the thread.
         */
        @Override
        public T get()
        {
            // Clear the first time in the thread
            Thread currentThread = Thread.currentThread();
            // Only the first read in each thread after a reset clears the value, so a value set
            // within the test survives later reads.
            if (m_clearedThreads.add(currentThread))
            {
                if (Logger.isDebugEnabled(CisTestThreadLocalFactory.class))
                {
                    Logger.logDebug(CisTestThreadLocalFactory.class, "Clearing thread local ("
                            + LogUtil.getFirstStackClasses() + ")");
                }
                // remove() makes super.get() below return a fresh initialValue() for this thread.
                remove();
            }

            // Get expected value
            return super.get();
        }

        /**
         * Forgets in which threads the thread local was cleared, so that it
         * is cleared again on the following <code>get()</code> call in any
         * thread.
         */
        void removeForAllThreads()
        {
            m_clearedThreads.clear();
        }

        /**
         * Collection of threads in which the thread local has been removed.
         */
        private Set<Thread> m_clearedThreads = Collections.synchronizedSet(new HashSet<Thread>());

    }
}
