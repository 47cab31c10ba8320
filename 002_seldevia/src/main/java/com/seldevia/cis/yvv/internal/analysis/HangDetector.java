package com.seldevia.cis.yvv.internal.analysis;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.internal.classification.ClassificationProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple API for hang detection and notification during plugin execution.
 *
 */
public class HangDetector
{
    /**
     * Ongoing hang detections, indexed by thread.
     * It should be fine as a simple hash map, since there will be a low, rather fixed
     * number of threads for most of the execution.
     */
    private final Map<Thread, RiskyProcessing> m_PotentialHangs = new HashMap<Thread, RiskyProcessing>();

    /** The time (in milliseconds) after which a risky processing is considered as hanging. */
    private final long m_detectionTimeout;
    /** The timer used to run periodic hang detection checks. */
    private final Timer m_hangDetectionTimer;

    /**
     * Constructor.
     *
     * @param hangListener the hang listener that will be notified when a hang is detected.
     * @param configProps the configuration properties.
     * @throws ConfigurationException if the configuration is invalid.
     */
    public HangDetector(CrashController.HangListener hangListener, CISProperties configProps) throws ConfigurationException
    {
        assert hangListener != null;
        assert configProps != null;

        ClassificationProperty.validate(configProps);

        // Read properties
        m_detectionTimeout = ClassificationProperty.HANG_DETECTION_TIMEOUT.getIntValue(configProps) * 1000;  // in ms
        // A property value of zero or less is rejected. The value is read in seconds and turned
        // into milliseconds, so 30 gives a timeout of 30000 ms.
        if (m_detectionTimeout <= 0)
            throw new ConfigurationException("Invalid value for property [" + ClassificationProperty.HANG_DETECTION_TIMEOUT.getName() + "]");

        // Start timer
        m_hangDetectionTimer = new Timer("HangDetectionTimer", true);
        TimerTask hangDetectionTimerTask = new HangDetectionTask(hangListener, this);
        // The timer runs on a daemon thread and first checks at once. It then checks every half
        // timeout, but never more often than once a second. A timeout of 30000 ms gives a period
        // of 15000 ms. A timeout of 1000 ms gives max(500, 1000) = 1000 ms.
        m_hangDetectionTimer.scheduleAtFixedRate(hangDetectionTimerTask,
                0, /* no delay before execution */
                Math.max(m_detectionTimeout / 2, 1000)); /* execute every 1/2 detection timeout, but at least every second */
    }

    /**
     * Starts the hang detection on the current stage of the current thread.
     * This needs to be called before code that may be hanging will be executed.
     * <p>
     * Note: There is currently no support for nested hang detection in the same thread.
     */
    public void startCurrentThreadHangDetection()
    {
        Thread me = Thread.currentThread();
        RiskyProcessing rp;

        // The same lock is held by the timer task while it scans the map. Every access to
        // m_PotentialHangs must go through it.
        synchronized(this)
        {
            rp = m_PotentialHangs.get(me);
            // Any earlier entry for this thread is replaced, so its start time is reset. The error
            // is logged after leaving the lock.
            m_PotentialHangs.put(me, new RiskyProcessing(m_detectionTimeout, me));
        }

        if (rp != null)
            Logger.logError(this, "BUG: Current thread already has hang detection active when requesting a new one.");
    }

    /**
     * Called when some previously declared hang detection needs to be ended.
     * It should be called only after the hang detection was started in the same thread,
     * starting another one should be done only _after_ ending this one...
     * <p>
     * Note: There is currently no support for nested hang detection in the same thread.
     */
    public void endCurrentThreadHangDetection()
    {
        Thread me = Thread.currentThread();
        RiskyProcessing rp;

        synchronized(this)
        {
            // The result is also null if the timer task already reported this thread as hanging
            // and removed its entry. A thread that recovers after a notification therefore logs
            // the error below.
            rp = m_PotentialHangs.remove(me);
        }

        if (rp == null)
            Logger.logError(this, "BUG: Current thread signals end of hang detection while none in progress.");
    }

    /**
     * Stops hang detection by cancelling the timer.
     */
    public void stop()
    {
        // Entries still in the map are never reported after this. A check that is already running
        // still finishes.
        m_hangDetectionTimer.cancel();
    }

    /**
     * Struct to store unfinished processing phases.
     */
    private static class RiskyProcessing
    {
        /** The time, in milliseconds, after which we consider the processing as hanging. */
        final long m_detectionTimeout;
        /** The thread where the processing is being executed. */
        final Thread m_thread;
        /** The time at which the processing started (ms). */
        final long m_startTime;

        RiskyProcessing(long detectionTimeout, Thread thread)
        {
            m_detectionTimeout = detectionTimeout;
            m_startTime = System.currentTimeMillis();
            m_thread = thread;
        }
    }

    /**
     * Timer task for hang detection.
     * Runs periodically and if some processing is "hanging" calls
     * the associated hang listener for it.
     */
    private static class HangDetectionTask extends TimerTask
    {
        private final CrashController.HangListener m_hangListener;
        /**
         * The detector instance is kept so that its monitor can be locked while reading its map.
         */
        private final HangDetector m_hangDetector;

        HangDetectionTask(CrashController.HangListener hangListener, HangDetector hangDetector)
        {
            assert hangListener != null;
            assert hangDetector != null;

            m_hangListener = hangListener;
            m_hangDetector = hangDetector;
        }

        @Override
        public void run()
        {
            long now = System.currentTimeMillis();
            List<Thread> hangingThreads = new ArrayList<Thread>();

            // Identify over-due processing to avoid calling the hang listener in sync block.
            // Also, remove them from list to avoid repeated notifications...
            synchronized(m_hangDetector)
            {
                Iterator<RiskyProcessing> riskyProcessingIter = m_hangDetector.m_PotentialHangs.values().iterator();
                while(riskyProcessingIter.hasNext())
                {                    
                    RiskyProcessing riskyProcessing = riskyProcessingIter.next();

                    // The comparison is strict, and checks only run once per period. A hang is
                    // therefore reported between one timeout and one timeout plus one period after
                    // it started.
                    if (now - riskyProcessing.m_startTime > riskyProcessing.m_detectionTimeout)
                    {
                        hangingThreads.add(riskyProcessing.m_thread);
                        // The entry is removed so that each started detection is reported at most
                        // once.
                        riskyProcessingIter.remove();
                    }
                }
            }

            // Notify hang listener of identified hangs
            for(Thread thread : hangingThreads)
            {
                // The listener runs on the timer thread outside the lock, so it may call back into
                // the detector. The checks share one thread, so a slow listener delays later
                // checks. An exception thrown here ends the timer thread, and no more checks run.
                m_hangListener.hangDetected(thread);
            }
        }
    }
}
