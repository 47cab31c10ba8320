package com.seldevia.cis.yvv.util;

import java.util.concurrent.ThreadFactory;

/**
 * User define named thread factory.
 */
public class NamedThreadFactory implements ThreadFactory {

    // Next unique thread num
    private volatile int m_threadNum = 0;
    // Base name for the thread
    private final String m_baseName;
    // daemon or not
    private final boolean m_areDaemon;

    // Constructor
    public NamedThreadFactory(String baseName, boolean areDaemon) {
        m_baseName = baseName;
        m_areDaemon = areDaemon;
    }

    /**
     * Make a new thread.
     */
    public synchronized Thread newThread(Runnable r) {
        // Names are numbered in creation order, e.g. base "worker" gives "worker_0", then
        // "worker_1".
        Thread t = new Thread(r, m_baseName + "_" + m_threadNum++);
        t.setDaemon(m_areDaemon);
        return t;
    }
}
