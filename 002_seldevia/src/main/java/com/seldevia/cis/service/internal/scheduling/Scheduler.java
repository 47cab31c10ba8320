package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.NamedThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to schedule docsets by creating, starting, and stopping the associated
 * state machines.
 */
public class Scheduler implements StateMachineListener {

    /** {@code m_contentFactory} gives access to the content objects; {@code m_sequencer} is the
     * Sequencer handed to the state machines; {@code m_stateMachines} maps each scheduled docset
     * {@link com.seldevia.cis.service.internal.content.ContentId ContentId} to its
     * {@link StateMachine}; {@code m_executor} is the thread pool shared by the state machines.
     */

    private final ContentFactory m_contentFactory;
    private final Sequencer m_sequencer;
    private final Map<ContentId, StateMachine> m_stateMachines = new HashMap<ContentId, StateMachine>();
    private final TimeQueue m_timeQueue;
    private final ExecutorService m_executor;

    /**
     * The single state machine processing the queues. Starting, stopping queue processing is done by
     * respectively calling {@link #startQueueProcessing} and {@link #stopQueueProcessing}.
     */
    private QueueProcessingStateMachine m_queueProcessingSM = null;


    /**
     * Creates a new {@code Scheduler} instance.
     *
     * @param threadPoolSize the size of the thread pool used by the state machines
     * @param contentFactory the factory object used to get content objects
     * @param sequencer the object used to sequence actions related to a particular state machine
     */

    public Scheduler(int threadPoolSize, ContentFactory contentFactory, Sequencer sequencer) {
        m_contentFactory = contentFactory;
        m_sequencer = sequencer;
        // Core and maximum size are both threadPoolSize and the queue is unbounded, so the pool
        // never grows past threadPoolSize and surplus tasks wait in the queue. ThreadPoolExecutor
        // rejects a size of zero or less with IllegalArgumentException.
        m_executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, Long.MAX_VALUE,
                        TimeUnit.NANOSECONDS, new LinkedBlockingQueue<Runnable>(),
                        new NamedThreadFactory("schedulerExecutor", true));
        m_timeQueue = new TimeQueue();
    }

    /**
     * Adds all existing docsets to the scheduler. Default and queue bound docsets are skipped,
     * as are docsets that cannot be refreshed.
     *
     * @throws ContentException if the session or the docset iterator cannot be obtained
     */

    public void addAllDocsets() throws ContentException {
        // The session is released in the finally block even if getAllDocsets or the iteration
        // throws.
        ContentSession session = m_contentFactory.createSession();
        try {
            ContentIterator<DocSetExecution> it = m_contentFactory.getAllDocsets(session);
            // A null iterator means there is nothing to add; the session is still released.
            if (it != null) {
                try {
                    while (it.hasNext()) {
                        DocSetExecution dse = it.next();
                        // A ContentException from one docset skips only that docset and the loop
                        // goes on with the next.
                        try {
                            dse.refreshContent(session);
                            if (!dse.isDefaultDocset() && !dse.isQueueBoundDocset()) {
                                // The public overload is used, so a docset that is already
                                // scheduled gets its state machine synchronized instead of
                                // replaced.
                                addOrSynchronizeDocset(dse.getId(), false);
                            }
                        } catch (ContentException e) {
                            if (Logger.isWarnEnabled(this)) {
                                Logger.logWarn(this, "Skipping invalid DocSet", e);
                            }
                        }
                    }
                } finally {
                    it.close();
                }
            }
        } finally {
            session.release();
        }
    }

    /**
     * Used when creating/updating a docset. If the scheduler already has a state machine for
     * this docset, the state machine is synchronized; if it refuses the synchronization or no
     * state machine exists, a new state machine is created.
     * @param docsetId ID of changing docset
     * @param forceRun is the docset to be run immediately?
     */

    public void addOrSynchronizeDocset(ContentId docsetId, boolean forceRun) {
        addOrSynchronizeDocset(docsetId, forceRun, true);
    }

    /**
     * Starts the processing of queues.
     *
     * @param queueDelay the initial delay (in milliseconds) applied before the processing of
     * queues is first started
     * @param queueInterval the delay between two queue processing attempts
     * @throws IllegalStateException if the queue processing state machine has already been started.
     * The method {@link #stopQueueProcessing(long)} must be used to stop processing.
     */

    public synchronized void startQueueProcessing(long queueDelay, long queueInterval) {
        // Only one queue processing state machine may exist at a time.
        if (m_queueProcessingSM != null) {
            throw new IllegalStateException("Queue processing already started");
        }
        m_queueProcessingSM = new QueueProcessingStateMachine(m_contentFactory, m_executor,
                                                        m_sequencer, m_timeQueue,
                                                        queueDelay, queueInterval);
    }

    /**
     * Stops the processing of queues.
     *
     * @param timeout the maximum time to wait (in milliseconds)
     * @throws IllegalStateException if the queue processing isn't started
     */

    public synchronized void stopQueueProcessing(long timeout) {
        if (m_queueProcessingSM == null) {
            throw new IllegalStateException("Queue processing not started");
        } else {
            // Per the StateMachine contract, a wait is allowed only when stop() returned true.
            if (m_queueProcessingSM.stop()) {
                try {
                    m_queueProcessingSM.awaitTermination(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Logger.logError(this, "Queue processing state machine interrupted while " +
                                "stopping", e);
                }
            }
            // The reference is cleared even after a timed-out or interrupted wait, so a later
            // start may create a new machine while the old one is still finishing.
            m_queueProcessingSM = null;
        }
    }

    /**
     * Stops scheduling the execution of a docset, removing the docset from the scheduler (destroying
     * the corresponding state machine).
     * @param docsetId the ID of the docset to be removed
     * @param terminationTimeout the maximum time (in milliseconds) to wait for the state machine
     * to terminate; no wait is done if it isn't positive
     * @return {@code true} if the state machine is no longer processing, otherwise {@code false}
     */

    public boolean stopSchedulingDocset(ContentId docsetId,
                                                     long terminationTimeout) {
        // The entry is removed before stopping. A later addOrSynchronizeDocset then creates a
        // fresh machine, and this machine's own stop notification finds no match in the map.
        // The machine is stopped under the lock but awaited after it is released, so its
        // callbacks into synchronized listener methods are not blocked.
        final StateMachine dsm;
        final boolean stopped;
        synchronized (this) {
            dsm = m_stateMachines.remove(docsetId);
            if (dsm == null) {
                // this docset isn't scheduled
                return true;
            }
            stopped = dsm.stop();
        }
        if (stopped) {
            try {
                // A timeout of zero or less skips the wait; stopAndRestart relies on this by
                // passing 0.
                if (terminationTimeout > 0) {
                    dsm.awaitTermination(terminationTimeout, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Logger.logError(this, "Docset state machine interrupted while stopping", e);
            }
        }
        // Returns false when the machine is still processing after the wait, or when no wait was
        // done.
        return !dsm.isProcessing();
    }

    /**
     * Returns the docset synchronized with the scheduler state machine. The returned instance
     * might be being modified which means that the caller should not store a reference to it.
     * @param docsetId ID of synchronized docset
     * @return The synchronized docset or {@code null}
     */

    public synchronized DocSetExecution getSynchronizedDocset(ContentId docsetId) {
        StateMachine machine = m_stateMachines.get(docsetId);
        // Only a DocsetStateMachine exposes its docset; any other machine type yields null.
        if (machine instanceof DocsetStateMachine) {
            DocsetStateMachine docsetMachine = (DocsetStateMachine)machine;
            return docsetMachine.getDocset();
        } else {
            return null;
        }
    }

    // --- StateMachineListener methods ---

    /**
     * State changes are ignored by this class.
     * @param docSetId ID of the docset for which a state machine change occurred
     * @param stateMachine state machine that changed its state
     * @param newState new state machine state
     */

    @Override
    public void stateMachineChangedState(ContentId docSetId, StateMachine stateMachine,
                                            String newState) {
        // Do nothing
    }

    /**
     * Removes the local reference to a stopped state machine, provided it is still the one
     * registered for the docset.
     * @param docsetId ID of the docset for which the state machine has stopped
     * @param stateMachine the stopped state machine
     */

    @Override
    public synchronized void stateMachineStopped(ContentId docsetId, StateMachine stateMachine) {
        // Identity check: a replaced machine may report its stop after its successor is
        // registered, and that report must not remove the successor.
        if (m_stateMachines.get(docsetId) == stateMachine) {
            m_stateMachines.remove(docsetId);
        }
    }

    @Override
    public void stopAndRestart(final ContentId docsetId, final boolean forceRun, long delay) {
        // These assertions are checked only when assertions are enabled.
        assert (docsetId != null);
        assert (delay > 0);

        if (Logger.isWarnEnabled(this)) {
            Logger.logWarn(this, "Stopping scheduling state machine for docset id=" + docsetId +
                                "; it will be restarted automatically in " + delay + " ms");
        }

        // stop without waiting for termination
        stopSchedulingDocset(docsetId, 0);

        // recreate the state machine once the delay has elapsed
        TimerTask stateMachineCloneAndDestroyTask = new TimerTask() {
            @Override
            public void run() {
                // Catching Throwable keeps any failure of the restart from propagating into the
                // time queue that runs this task.
                try {
                    if (Logger.isWarnEnabled(Scheduler.this)) {
                        Logger.logWarn(Scheduler.this, "Restarting a new scheduling state machine for docset id=" +
                                  docsetId + " (after having stopped its previous scheduling state machine)");
                    }
                    // Passing false means a machine registered for this docset during the delay is
                    // kept as it is, not synchronized; a new machine is created only if none
                    // exists.
                    addOrSynchronizeDocset(docsetId, forceRun, false);
                } catch (Throwable t) {
                    // Just "absorb" the throwable replacing it by an error message
                    Logger.logError(this, "Uncaught exception in " + Scheduler.class.getName() +
                                                    "'s timer", t);
                }
            }
        };

        // The restart runs on the time queue once the delay has elapsed, not on the caller's
        // thread.
        m_timeQueue.schedule(stateMachineCloneAndDestroyTask, delay);
    }

    /**
     * Stops the state machines, waits for them to terminate, then shuts down the executor and
     * cancels the time queue.
     * @param timeout overall amount of time (in milliseconds) to wait for the state machines and
     * the executor to terminate
     */
    public void stopStateMachines(long timeout) {
        // One start time is shared by all waits below, so timeout bounds the whole shutdown rather
        // than each machine.
        long startTime = System.currentTimeMillis();

        final StateMachine[] machines;
        final boolean[] stopped;
        // Machines are stopped under the lock but awaited after it is released, so machines
        // calling back into synchronized listener methods such as stateMachineStopped are not
        // blocked.
        synchronized (this) {
            // The map is copied because stateMachineStopped removes entries while the waits run.
            machines = m_stateMachines.values().toArray(new StateMachine[m_stateMachines.size()]);
            stopped = new boolean[machines.length];
            int index = 0;
            for (StateMachine machine : machines) {
                stopped[index] = machine.stop();
                ++index;
            }
        }

        // wait for our state machines to stop
        int index = 0;
        for (StateMachine machine : machines) {
            try {
                if (stopped[index]) {
                    // Each wait gets only what is left of the overall timeout, with a floor of 10
                    // ms.
                    machine.awaitTermination(getRemainingTimeout(timeout, startTime), TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Logger.logError(this, "Docset state machine interrupted while stopping", e);
            }
            ++index;
        }

        // After shutdown, queued tasks still run but no new ones are accepted; the wait is bounded
        // by the remaining time.
        m_executor.shutdown();
        try {
            m_executor.awaitTermination(getRemainingTimeout(timeout, startTime), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.logError(this, "Abnormal scheduler end", e);
        }

        m_timeQueue.cancel();
    }

    /**
     * @param initialTimeout the timeout value on input 
     * @param startTime the time at which the timeout was initialized
     * @return the timeout value passed in corrected from actual time elapsed since it was initialized,
     * at least 10 ms
     */
    private static long getRemainingTimeout(long initialTimeout, long startTime) {
        // The floor means the total wait can exceed initialTimeout by about 10 ms per wait.
        // Example: initialTimeout 5000 with 4200 ms elapsed gives 800; with 6000 ms elapsed it
        // gives 10.
        return Math.max(initialTimeout - (System.currentTimeMillis() - startTime), 10);
    }

    private synchronized void addOrSynchronizeDocset(ContentId docsetId, boolean forceRun,
                                                     boolean synchronizeIfExists) {
        StateMachine dsm = m_stateMachines.get(docsetId);
        // Short-circuit: synchronize is never called when synchronizeIfExists is false. A refused
        // synchronization replaces the machine, and the identity check in stateMachineStopped
        // ignores the replaced machine's later stop.
        if (dsm == null || (synchronizeIfExists && !dsm.synchronize(forceRun))) {
            // Recreate the state machine if none exists or if the synchronization
            // process failed.
            dsm = new DocsetStateMachine(m_contentFactory, docsetId, this, m_executor, m_sequencer,
                                            m_timeQueue, forceRun);
            m_stateMachines.put(docsetId, dsm);
        }
    }
}
