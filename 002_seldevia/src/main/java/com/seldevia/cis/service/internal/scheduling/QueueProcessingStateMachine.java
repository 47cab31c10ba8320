package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.shared.log.Logger;

import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Two-state machine. TIMER_WAIT waits for a timer; EXECUTING then runs
 * ExecuteQueuedDocumentsCommand. After each run it returns to TIMER_WAIT for processingInterval ms
 * until stopped. Every entry point synchronizes on this instance, which guards all state fields.
 * Docset-only callbacks just assert.
 */
public class QueueProcessingStateMachine implements StateMachine
{
    QueueProcessingStateMachine(ContentFactory contentFactory, Executor executor,
            Sequencer sequencer,
            TimeQueue timer, long initialDelay, long processingInterval) {
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Starting QueueProcessingStateMachine");
        }
        m_processingIntervalMS = processingInterval;
        m_contentFactory = contentFactory;
        m_executor = executor;
        m_sequencer = sequencer;
        m_timeQueue = timer;

        // The state singletons are field initializers, so they already exist here. The first run
        // starts after initialDelay ms.
        TIMER_WAIT.enterAndSetState(initialDelay);
    }

    /*
     * implementation of StateMachine
     */
    public synchronized boolean synchronize(boolean resetTimer) {
        assert false : "unexpected call";
        return false;
    }

    public synchronized boolean stop() {
        return current_state.stop();
    }

    public synchronized boolean isProcessing() {
        return m_executionInProgress;
    }

    /**
     * Returns at once if no run is in progress. Otherwise it does a single wait of at most
     * timeout. timedWait releases the lock so executionEnded can run and notify. If the run is
     * still going after the wait, it logs and returns without throwing.
     */
    public synchronized void awaitTermination(long timeout, TimeUnit unit)
            throws InterruptedException {
        boolean timedOut = false;
        while (m_executionInProgress && !timedOut) {
            try {
                // Tells executionEnded to call notifyAll. It is reset in finally, so an interrupt
                // does not leave it set.
                m_waitingTermination = true;
                unit.timedWait(this, timeout);
                if (m_executionInProgress) {
                    timedOut = true;
                    Logger.logError(this, "Queue processing state machine not stopped");
                }
            } finally {
                m_waitingTermination = false;
            }
        }
    }

    /*
     * state machine callbacks
     */
    public synchronized void executionEnded(Exception e, int numProcessedDocs, int numErrorDocs) {
        // The exception is not used here
        current_state.executionEnded(numProcessedDocs);
    }

    public synchronized void docsetRefreshComplete() {
        assert false : "unexpected call";
    }

    public synchronized void initialDocsetReadComplete(DocSetExecution docset) {
        assert false : "unexpected call";
    }

    public synchronized void schedulingReadComplete(SchedulingProperties scheduling) {
        assert false : "unexpected call";
    }

    public synchronized void externalError(boolean unrecoverable) {
        assert false : "unexpected call";
    }

    public synchronized void iteratorError() {
        assert false : "unexpected call";
    }

    // timer pop method
    // this is called in a timer queue thread context...
    private synchronized void timerPop(TimerTask scheduledTimerTask) {
        // Runs on the timer thread. Synchronization orders it against stop(), so a pop and a stop
        // never interleave.
        current_state.timerPop(scheduledTimerTask);
    }

    /**
     * State base class
     */
    private abstract class State
    {
        /**
         * Keeps the text after the last '.', e.g. "a.b.QueueProcessingStateMachine$StateTimerWait"
         * becomes "QueueProcessingStateMachine$StateTimerWait".
         */
        private State() {
            String className = this.getClass().getName();
            if (className.lastIndexOf('.') > 0) {
                className = className.substring(className.lastIndexOf('.') + 1);
            }
            m_stateName = className;
        }

        /**
         * All states need a stop
         */
        abstract boolean stop();

        final void enterNoOp() {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "entering enterNoOp");
            }
            setState(this);
        }

        /**
         * Only the state EXECUTING implements this method
         */
        void executionEnded(int numProcessedDocs) {
            assert false : "executionEnded(" + numProcessedDocs + ") called in " + m_stateName;
        }

        /**
         * Only the state TIMER_WAIT implements this method
         */
        protected void timerPop(TimerTask scheduledTimerTask) {
        }

        /**
         * common operation to move to a new state.
         */
        protected void setState(State newState) {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Moving from state " + current_state + " to state "
                        + newState);
            }
            current_state = newState;
        }

        protected final String m_stateName;
    }

    /**
     * TIMER_WAIT state: waits for the next processing run
     */
    private class StateTimerWait extends State
    {
        private StateTimerWait() {
        }

        void enterAndSetState(long delayMS) {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "entering enterAndSetState()");
            }
            // The state changes before the timer is scheduled, so a pop always finds TIMER_WAIT
            // current.
            setState(this);

            // TIMER_WAIT must never be entered while an execution is in progress.
            assert !m_executionInProgress : "invalid entry into " + m_stateName
                    + " while execution in progress";

            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "enterAndSetState(): starting wait for " + delayMS + "ms");
            }

            // schedule a timer call-back
            TimerTask timerPopTask = new TimerTask()
            {
                public void run() {
                    try {
                        QueueProcessingStateMachine.this.timerPop(this);
                    } catch (Throwable t) {
                        Logger.logError(this, "Uncaught exception in queue docset's timer", t);
                    }
                }
            };
            // timerPop acts only for the task stored here. A pop from a task that was cancelled or
            // replaced is ignored. It is stored before the task is scheduled, because the
            // constructor calls this without the lock and a short delay can pop at once.
            m_scheduledTimerTask = timerPopTask;
            m_timeQueue.schedule(timerPopTask, delayMS);
        }

        /* implementation of State.stop */
        boolean stop() {
            // cancel the timer events
            if (m_scheduledTimerTask != null) {
                // cancel() cannot stop a pop already waiting for the lock. Clearing the field
                // makes that pop fail the identity check in timerPop.
                m_scheduledTimerTask.cancel();
                m_scheduledTimerTask = null;
            }
            // TIMER_WAIT stays current after a stop, with no timer pending, so no further run
            // starts.
            m_stopped = true;
            return true;
        }

        /* implementation of State.timerPop */
        // this is called in a timer queue thread context...
        protected void timerPop(TimerTask scheduledTimerTask) {
            // Ignore a previously cancelled task
            if (scheduledTimerTask != m_scheduledTimerTask) {
                return;
            }

            // Start queue processing
            EXECUTING.enterAndSetState();
        }

        // for debugging..
        public String toString() {
            return "TIMER_WAIT";
        }

        private TimerTask m_scheduledTimerTask;
    }

    /**
     * EXECUTING state: the queued documents are being processed
     */
    private class StateExecuting extends State
    {
        private StateExecuting() {
        }

        void enterAndSetState() {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "entering enterAndSetState()");
            }

            setState(this);

            // It is possible that a stop was requested before this is called:
            // stop and timer pop race condition
            if (m_stopped) {
                return;
            }

            // Set before the command is handed off, so awaitTermination waits for it. Only
            // executionEnded clears it.
            m_executionInProgress = true;
            // The command runs on an executor thread. When its task set finishes, it calls
            // executionEnded on this machine.
            m_executor.execute(new ExecuteQueuedDocumentsCommand(QueueProcessingStateMachine.this,
                    m_contentFactory, m_sequencer, -1));
        }

        /* implementation of State.stop */
        boolean stop() {
            // Only set the stop flag: the rest is handled when the execution ends
            m_stopped = true;
            // Returns true even though the run continues. Callers that must wait for the run to
            // finish use awaitTermination.
            return true;
        }

        /* implementation of State.executionEnded */
        void executionEnded(int numProcessedDocs) {
            // Cleared before re-entering TIMER_WAIT, whose assertion requires no execution in
            // progress, and before waiters are woken.
            m_executionInProgress = false;

            // After a stop, the machine stays in EXECUTING with nothing scheduled, so no further
            // run starts.
            if (!m_stopped) {
                TIMER_WAIT.enterAndSetState(m_processingIntervalMS);
            }

            // Waiters are notified only when awaitTermination is actually waiting.
            if (m_waitingTermination) {
                QueueProcessingStateMachine.this.notifyAll();
            }
        }

        // for debugging..
        public String toString() {
            return "EXECUTING";
        }
    }

    // state singletons
    private final StateTimerWait TIMER_WAIT = new StateTimerWait();
    private final StateExecuting EXECUTING = new StateExecuting();

    // content access
    private final ContentFactory m_contentFactory;

    // to execute the command
    private final Executor m_executor;

    // Sequencer
    private final Sequencer m_sequencer;

    // time period between processing
    private final long m_processingIntervalMS;

    // time based queue
    private final TimeQueue m_timeQueue;

    // current state: any transition into any of the state objects should set
    // this field.
    private State current_state;

    // stop is being processed
    private boolean m_stopped = false;

    /**
     * True from the start of a run until executionEnded.
     */
    private boolean m_executionInProgress = false;

    /**
     * True only while awaitTermination is inside its wait.
     */
    private boolean m_waitingTermination = false;
}
