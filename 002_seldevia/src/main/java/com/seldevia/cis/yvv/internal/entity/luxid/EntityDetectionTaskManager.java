package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.util.BoundedBlockingQueue;

import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.uima.UIMAFramework;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionProcessingEngine;
import org.apache.uima.collection.metadata.CpeDescription;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Manages Luxid entity detection tasks. Automatically restarts CPEs periodically, or if
 * the connection with the server has been lost.
 */
class EntityDetectionTaskManager {
    private static final long COLLECTION_DURATION = 20 * 60 * 1000; // 20 minutes
    private static final long BROKEN_CONNECTION_RETRY_DELAY = 2 * 60 * 1000; // 2 minutes
    private static final long CPE_RESTART_RETRY_DELAY = 5 * 60 * 1000; // 5 minutes
    private static final long CPE_RESTART_MAX_RETRIES = 4;
    private static final long WAKE_UP_DEPRECATED_COLLECTION_PERIOD = 3 * 60 * 1000; // 3 minutes
    /**
     * Each CPE is replaced after this delay, and a deprecated one gets the same delay again before
     * it can be closed.
     */
    private static final long CPE_CLOSING_DELAY = COLLECTION_DURATION;
    private static final long CPE_FORCE_CLOSING_DELAY = CPE_CLOSING_DELAY;

    private static final EntityDetectionTaskManager SINGLETON = new EntityDetectionTaskManager();
    /**
     * Markers are recognised by identity, so these single instances must be the ones queued and
     * compared.
     */
    private static final EntityDetectionTask CLOSING_TASK = new MarkerTask("CLOSING_TASK");
    private static final EntityDetectionTask WAKE_UP_DEPRECATED_COLLECTION_TASK = new MarkerTask("WAKE_UP_DEPRECATED_COLLECTION_TASK");

    private final BoundedBlockingQueue<EntityDetectionTask> m_taskQueue;
    private final Set<CpeRun> m_cpeRuns;

    private CpeDescription m_cpeDescription;
    private CISProperties m_properties;
    private boolean m_stopped = true;
    private int m_lastUid;
    private Timer m_timer;

    private EntityDetectionTaskManager() {
        m_taskQueue = new BoundedBlockingQueue<EntityDetectionTask>(Integer.MAX_VALUE);
        m_cpeRuns = new HashSet<CpeRun>();
    }

    static EntityDetectionTaskManager access() {
        return SINGLETON;
    }

    /**
     * Starts accepting input tasks and processing them.
     * 
     * @param cpeDescription
     *            the CPE XML descriptor
     * @param properties
     *            the CIS config parameters
     * @throws LuxidException
     *             if the initial CPE cannot be started
     */
    void start(CpeDescription cpeDescription, CISProperties properties) throws LuxidException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Starting the entity detection task manager");
        }
        synchronized (m_taskQueue) {
            m_cpeDescription = cpeDescription;
            m_properties = properties;
            // When already started, only the description and properties are replaced, and they are
            // used by the next CPE created.
            if (m_stopped) {
                m_stopped = false;

                // Remove any remaining task (should not be any)
                while (!m_taskQueue.isEmpty()) {
                    EntityDetectionTask task = m_taskQueue.poll();
                    assert logAssert((task == CLOSING_TASK) || (task == WAKE_UP_DEPRECATED_COLLECTION_TASK),
                            "Invalid remaining task (for doc=" + task.getDocInfo() + "), task queue size="
                                    + m_taskQueue.size());
                }

                // Start the first CPE
                startNewCpe();

                // Set up the regular CPE restart schedule
                m_timer = new Timer("Timer-" + EntityDetectionTaskManager.class.getSimpleName(), true);
                m_timer.schedule(new CollectionEndOfLifeTask(), CPE_CLOSING_DELAY);
                m_timer.schedule(new WakeUpDeprecatedCollectionTask(), WAKE_UP_DEPRECATED_COLLECTION_PERIOD,
                        WAKE_UP_DEPRECATED_COLLECTION_PERIOD);
            }
        }
    }

    /**
     * Force abort of all current tasks, clears the queue and restarts the CPE, assuming
     * a broken connection. All calls are suspended during the retry delay.
     * 
     * @throws InterruptedException
     *             if the thread is interrupted while waiting before reconnecting
     * @throws LuxidException
     *             if the new CPE cannot be started
     */
    void signalBrokenConnection() throws InterruptedException, LuxidException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Signaling broken connection");
        }
        synchronized (m_taskQueue) {
            // Abort all running tasks
            EntityDetectionTask.abortAllTasks();
            // Clear the task queue
            m_taskQueue.clear();
            // Wait some time before reconnecting
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Waiting " + BROKEN_CONNECTION_RETRY_DELAY + " ms before recreating a new CPE");
            }
            // The monitor is held during this sleep, so adding tasks, taking tasks, issuing ids
            // and reading properties all block for the 2 minutes.
            Thread.sleep(BROKEN_CONNECTION_RETRY_DELAY);
            if (Logger.isInfoEnabled(this)) {
                Logger.logInfo(this, "Trying to reconnect to Luxid server after broken connection");
            }
            // Create a new CPE
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Recreating a new CPE after broken connection");
            }
            stopOldCpe();
            startNewCpe();
        }
    }

    /**
     * Stops accepting calls to this instance. No more task is added and any threads
     * currently waiting for new task are woken up and do nothing in accordance with the
     * stopped status. Note that the deprecated CPE are not stopped, instead every CPE is
     * allowed to finish its current run.
     * 
     * @throws InterruptedException
     *             if the calling thread was interrupted while waiting
     */
    void stop() throws InterruptedException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Stopping the entity detection task manager");
        }
        synchronized (m_taskQueue) {
            if (!m_stopped) {
                m_stopped = true;
                // Abort all current running tasks
                EntityDetectionTask.abortAllTasks();
                // Remove any other task from the queue
                m_taskQueue.clear();
                // Adds the closing marker task
                m_taskQueue.put(CLOSING_TASK);
                // Cancel the timer
                m_timer.cancel();
            }
        }
    }

    /**
     * Adds the task for entity detection.
     * 
     * @param task
     *            the task
     * @throws InterruptedException
     *             if the calling thread was interrupted while waiting to add
     */
    void addEntityDetectionTask(EntityDetectionTask task) throws InterruptedException {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Adding task for doc=" + task.getDocInfo());
        }
        synchronized (m_taskQueue) {
            assert logAssert(!m_stopped, "Streamed collection reader stopped");
            m_taskQueue.put(task);
        }
    }

    /**
     * The newest id identifies the current CPE. Every smaller id belongs to a deprecated one.
     */
    int nextUniqueId() {
        synchronized (m_taskQueue) {
            return ++m_lastUid;
        }
    }

    CISProperties getProperties() {
        // Read under the monitor so a value replaced by start is seen by other threads.
        synchronized (m_taskQueue) {
            return m_properties;
        }
    }

    /**
     * Gets the next task to execute with entity detection. This call is blocking until a
     * task is available. Returns <code>null</code> if the manager has been stopped, if
     * the current CPE is deprecated or if the stream collection reader is closing.
     * 
     * @param uid
     *            the unique identifier of the calling CPE
     * @return the next task to execute or <code>null</code> if there is no more task or
     *         if the current CPE is deprecated
     * @throws InterruptedException
     *             if the calling thread was interrupted while waiting
     */
    EntityDetectionTask getNextEntityDetectionTask(int uid) throws InterruptedException {
        synchronized (m_taskQueue) {
            // Check stopped and deprecated
            if (m_stopped || !isLastUid(uid)) {
                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this, "No more task (uid=" + uid + ")");
                }
                return null;
            }
            // Wait for a new task
            EntityDetectionTask task = m_taskQueue.take();
            // Check again deprecated
            if (!isLastUid(uid)) {
                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this, "End of life (uid=" + uid + ")");
                }
                // A deprecated CPE can still be blocked here when a newer one starts. The task it
                // took is put back so the current CPE receives it.
                m_taskQueue.put(task);
                return null;
            }
            if (task == CLOSING_TASK)
            {
                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this, "Taking closing task (uid=" + uid + ")");
                }
                assert logAssert(m_stopped, "Streamed collection reader not stopped");
                // The closing marker is put back so that every other reader blocked on the queue
                // also takes it and ends.
                m_taskQueue.put(task);
                task = null;
            }
            else if (task == WAKE_UP_DEPRECATED_COLLECTION_TASK)
            {
                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this, "Discarding wake-up task (uid=" + uid + ")");
                }
                // The wake-up marker only exists to unblock deprecated readers. The current reader
                // drops it and waits again for a real task.
                task = getNextEntityDetectionTask(uid);
            }
            else {
                assert logAssert(!m_stopped, "Streamed collection reader stopped");
            }
            return task;
        }
    }

    /**
     * Only the current CPE may stop the manager. A stop from a deprecated CPE is ignored.
     */
    void stop(int uid) throws InterruptedException {
        if (isLastUid(uid)) {
            stop();
        }
    }

    /**
     * Returns its argument so it can sit inside an assert statement. With assertions disabled the
     * call is never evaluated and nothing is logged.
     */
    static boolean logAssert(boolean assertion, String errorMsg) {
        if (!assertion) {
            Logger.logError(EntityDetectionTaskManager.class, new AssertionError(errorMsg));
        }
        return assertion;
    }

    private void startNewCpe() throws LuxidException {
        try {
            // Start a new CPE
            CollectionProcessingEngine cpe = UIMAFramework.produceCollectionProcessingEngine(m_cpeDescription);
            cpe.addStatusCallbackListener(new LuxidEntityDetectionListener());
            CpeRun cpeRun = new CpeRun(cpe);
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Starting CPE processing (collection reader id="
                        + cpeRun.m_streamedCollectionReader.getId() + ")");
            }
            // The run is registered before processing starts so stopOldCpe can close it later. If
            // the engine cannot be produced, nothing is registered.
            m_cpeRuns.add(cpeRun);
            cpe.process();
        } catch (ResourceInitializationException e) {
            throw new LuxidException(
                    "An error occurred while opening creating the Collection Processing Engine for Luxid", e);
        }
    }

    /**
     * Marks every run not yet marked, including the one still current, so this must run before
     * startNewCpe or the new CPE would be marked too. A run marked at time t is closed on a later
     * call only from t+20 min if it is idle, or from t+40 min even while processing.
     */
    private void stopOldCpe() {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Stopping current CPE and closing older CPEs");
        }
        for (Iterator<CpeRun> cpeRunIterator = m_cpeRuns.iterator(); cpeRunIterator.hasNext();) {
            CpeRun cpeRun = cpeRunIterator.next();
            if (cpeRun.m_endOfLifeTime == -1) {
                // Store the deprecation time to kill the CPE later if still running
                cpeRun.m_endOfLifeTime = System.currentTimeMillis();
            } else {
                // Check if the CPE is still running
                long timeSinceEndOfLife = System.currentTimeMillis() - cpeRun.m_endOfLifeTime;
                // With both delays at 20 minutes, an idle CPE is closed after 20 minutes and a
                // busy one is forced after 40.
                if ((timeSinceEndOfLife >= CPE_CLOSING_DELAY)
                        && (!cpeRun.m_cpe.isProcessing() || (timeSinceEndOfLife >= (CPE_CLOSING_DELAY + CPE_FORCE_CLOSING_DELAY)))) {
                    if (Logger.isDebugEnabled(this)) {
                        Logger.logDebug(this, "Closing old CPE (collection reader id="
                                + cpeRun.m_streamedCollectionReader.getId() + ") (processing=" + cpeRun.m_cpe.isProcessing()
                                + ")");
                    }
                    cpeRun.m_cpe.stop();
                    cpeRun.m_cpe.kill();
                    cpeRunIterator.remove();
                }
            }
        }
    }

    private boolean isLastUid(int uid) {
        synchronized (m_taskQueue) {
            return uid == m_lastUid;
        }
    }

    // ////////////////////////////////////////////////////////////////
    // INNER CLASSES
    // ////////////////////////////////////////////////////////////////

    private static class MarkerTask extends EntityDetectionTask {
        private MarkerTask(String name) {
            super(new DocInfo(name, name, Language.ENGLISH), Language.ENGLISH.getCode(), null, CharBuffer.allocate(0), 0, null);
        }

        @Override
        void taskComplete(CAS cas) {
            assert logAssert(false, "Unexpected call");
        }

        @Override
        void taskError(Throwable error) {
            assert logAssert(false, "Unexpected call");
        }

        /**
         * Marker tasks do no work, so an abort has nothing to undo. The other callbacks are only
         * expected for real tasks.
         */
        @Override
        void abort() {
            // Nothing to do here
        }

        @Override
        DetectionTaskResult getDetectedEntities() {
            assert logAssert(false, "Unexpected call");
            return null;
        }
    }

    private class CollectionEndOfLifeTask extends TimerTask {
        private int m_retryCount;

        @Override
        public void run() {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "End of life for the CPE, starting a new CPE");
            }
            synchronized (m_taskQueue) {
                // Replace the current CPE by a new one
                try {
                    stopOldCpe();
                    startNewCpe();
                    // A success resets the count, so later failures get the full number of retries
                    // again.
                    m_retryCount = 0;
                    // Schedules another run
                    m_timer.schedule(copy(), CPE_CLOSING_DELAY);
                } catch (LuxidException e) {
                    // The first attempt plus at most 4 retries, 5 minutes apart, means about 20
                    // minutes of failures before the manager stops itself.
                    if (m_retryCount < CPE_RESTART_MAX_RETRIES) {
                        m_retryCount++;
                        Logger.logError(this, "Cannot start a new CPE for entity detection, next attempt in "
                                + CPE_RESTART_RETRY_DELAY + " ms", e);
                        // Purges the canceled tasks
                        m_timer.purge();
                        m_timer.schedule(copy(), CPE_RESTART_RETRY_DELAY);
                    } else {
                        Logger.logError(this,
                                "Cannot start a new CPE for entity detection, no more attempt, stopping", e);
                        try {
                            stop();
                        } catch (InterruptedException e1) {
                            Logger.logError("Abnormal interruption", e1);
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        }

        // A TimerTask cannot be scheduled twice, so each run schedules a new instance
        // that carries over the retry count
        private CollectionEndOfLifeTask copy() {
            CollectionEndOfLifeTask copy = new CollectionEndOfLifeTask();
            copy.m_retryCount = m_retryCount;
            return copy;
        }
    }

    private class WakeUpDeprecatedCollectionTask extends TimerTask {
        @Override
        public void run() {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Periodic wake-up to close deprecated CPE");
            }
            // Ensures that any waiting thread will wake up to notice no further task
            try {
                // A deprecated reader blocked in take would otherwise never return, so its CPE
                // would never go idle and could only be force-closed.
                m_taskQueue.put(WAKE_UP_DEPRECATED_COLLECTION_TASK);
            } catch (InterruptedException e) {
                Logger.logError("Abnormal interruption", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    private static class CpeRun {
        private final CollectionProcessingEngine m_cpe;
        private final StreamedCollectionReader m_streamedCollectionReader;
        /**
         * -1 means the run is still current. Otherwise it holds the time it was deprecated, in
         * milliseconds.
         */
        private long m_endOfLifeTime;

        CpeRun(CollectionProcessingEngine cpe) {
            m_cpe = cpe;
            m_streamedCollectionReader = (StreamedCollectionReader) cpe.getCollectionReader();
            m_endOfLifeTime = -1;
        }
    }
}
