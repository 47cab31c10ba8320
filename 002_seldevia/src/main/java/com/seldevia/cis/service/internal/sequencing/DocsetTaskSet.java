/*
 * Turns the documents of one docset into AnalysisTask objects and tracks their outcome so that the
 * TaskSetListener is told exactly once when the whole docset is finished. A caller pulls tasks
 * with hasNextTask and nextTask; each task reports back to this object through the
 * AnalysisTaskListener callbacks, usually on another thread. A small state machine (the four inner
 * State subclasses held in m_currentState) decides what those calls do, and it shares the
 * counters, the prefetched task and the first error with the outer object. Every method that reads
 * or changes that shared state is synchronized on the task set, so state changes and counter
 * updates stay atomic against concurrent task callbacks.
 */
package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;

import java.util.NoSuchElementException;

/**
 * <p>
 * Implementation of {@link TaskSet} for
 * docset processing.
 * </p>
 *
 *
 */

public class DocsetTaskSet implements TaskSet, AnalysisTaskListener {


    // ////////////////////////////////////////////////////////
    // Private constants
    // ////////////////////////////////////////////////////////

    /**
     * <p>
     * The number of allowed consecutive error tasks. Beyond this
     * number, task processing on the docset is stopped.
     * </p>
     */
    static private final int MAX_ALLOWED_CONSECUTIVE_FAILURES = 999;



    // ////////////////////////////////////////////////////////
    // State-managing and notification variables
    // ////////////////////////////////////////////////////////

    // Task set identifier
    private final TaskSetId m_taskSetId;

    // Document set associated to this task set.
    private final ContentId m_docSetId;

    // Docset name (recorded at creation time)
    private final String m_docsetName;

    // Iterates over the documents in the docset
    private final ContentIterator<DocHandle> m_docHandles;

    // The properties used to process this collection
    private final SchedulingProperties m_schedulingProperties;

    // Task processor for all created tasks
    private final TaskProcessor m_taskProcessor;

    // Listener for task execution completion
    private final TaskSetListener m_taskSetListener;

    // Status keeper
    private final StatusKeeper m_statusKeeper;

    // Cumulated task execution time
    private long m_cumulatedTaskExecutionTime;

    // First exception thrown during task processing, if any
    private Exception m_firstProcessingError;



    // ////////////////////////////////////////////////////////
    // Iteration variables
    // ////////////////////////////////////////////////////////

    // Number of consecutive failed tasks
    private int m_consecutiveErrors;

    // current prefetched task
    private Task m_prefetchedTask;

    /**
     * Id of the last document taken from the iterator; it only catches a document returned twice
     * in a row, not a repeat further apart.
     */
    private ContentId m_lastIdRead = null;




    // ////////////////////////////////////////////////////////
    // Activity reporting variables
    // ////////////////////////////////////////////////////////

    // Total number of extended tasks
    private int m_nbExtendedTasks;

    // Total number of completed tasks
    private int m_nbCompletedTasks;

    // Total number of canceled tasks
    private int m_nbCanceledTasks;

    // Total number of failed tasks
    private int m_nbErrorTasks;





    // ////////////////////////////////////////////////////////
    // Variables for state management
    // ////////////////////////////////////////////////////////

    private State m_currentState;

    /**
     * One instance of each state per task set; as inner classes they read and update the outer
     * counters directly, and setState switches between them.
     */
    private final NextTaskNotFetched NEXT_TASK_NOT_FETCHED;
    private final NextTaskFetched NEXT_TASK_FETCHED;
    private final AllTasksExtended ALL_TASKS_EXTENDED;
    private final Closed CLOSED;

    
    
    // ////////////////////////////////////////////////////////
    // Construction interface
    // ////////////////////////////////////////////////////////


    /**
     *
     * Constructor.
     *
     *
     * @param docSetExecution the execution of a DocSet.
     * @throws ContentException
     */

    public DocsetTaskSet(DocSetExecution docSetExecution,
                         ContentSession contentSession,
                         TaskProcessor taskProcessor,
                         TaskSetListener taskSetListener,
                         ContentFactory contentFactory)
    throws ContentException {

        // These checks only run when assertions are enabled; otherwise a null would surface later
        // when a task runs or completes.
        assert taskProcessor != null : "null task processor";
        assert taskSetListener != null : "null task set listener";

        if (Logger.isDebugEnabled(this))
            Logger.logDebug(this, "New set of tasks for docset [" + docSetExecution + "]");
        // Instance fields initialization
        m_docSetId = docSetExecution.getId();
        // Wrapping the docset id means two task sets built for the same docset compare equal
        // through ContentTaskSetId.
        m_taskSetId = new ContentTaskSetId(m_docSetId);
        m_docsetName = docSetExecution.getName ();
        // The iterator is opened here and released only by close, whatever state the task set is
        // in.
        m_docHandles = docSetExecution.getDocHandles(contentSession);
        m_schedulingProperties = docSetExecution.getSchedulingProperties(contentSession);
        m_taskProcessor = taskProcessor;
        m_taskSetListener = taskSetListener;
        m_statusKeeper = contentFactory.getStatusKeeper();

        // Initial states
        NEXT_TASK_NOT_FETCHED = new NextTaskNotFetched();
        NEXT_TASK_FETCHED = new NextTaskFetched();
        ALL_TASKS_EXTENDED = new AllTasksExtended();
        CLOSED = new Closed();

        // Current state
        m_currentState = NEXT_TASK_NOT_FETCHED;

    }


    // ////////////////////////////////////////////////////////
    // TaskSet implementation
    // ////////////////////////////////////////////////////////



    @Override
    public TaskSetId getId() {
        return m_taskSetId;
    }


    @Override
    public synchronized boolean hasNextTask()
    throws ContentException {

        // The current state answers; in NEXT_TASK_NOT_FETCHED this may read the iterator and
        // prefetch a task.
        return m_currentState.hasNextTask();
    }


    @Override
    public synchronized Task nextTask()
    throws NoSuchElementException, ContentException {

        // Callers may skip hasNextTask; the NEXT_TASK_NOT_FETCHED state then fetches and hands out
        // the task in one step.
        return m_currentState.nextTask();
    }


    @Override
    public synchronized void close(ContentException e)
    throws ContentException {

        if (e == null)
            Logger.logDebug(this, "Closing docset " + m_docsetName);
        else
            Logger.logError(this, "Closing docset " + m_docsetName + " because of an error", e);

        // A task error recorded earlier wins over the error passed to close.
        if (m_firstProcessingError == null)
            m_firstProcessingError = e;

        //
        // The state mechanism is closed if no exception is provided
        // or if tasks have already been extended.
        //
        if ((e == null) || (m_nbExtendedTasks != 0))
            m_currentState.close();

        // When an error is passed and no task was ever extended, the state is left as is and no
        // completion is sent to the listener from here, but the iterator is still closed.
        m_docHandles.close();
    }

    @Override
    public synchronized int getTaskCount() {
        // Counts failed tasks too, because AnalysisTask reports a failure with taskProcessingError
        // followed by taskProcessingComplete(false); canceled tasks are counted as well.
        return m_nbCompletedTasks;
    }
    
    @Override
    public synchronized long getCumulatedTaskExecutionTime() {
        return m_cumulatedTaskExecutionTime;
    }


    // /////////////////////////////////////////////////////////////
    // AnalysisTaskListener implementation
    // /////////////////////////////////////////////////////////////


    
    @Override
    public void taskProcessingStarts(Object extRef) {
        // do nothing
    }

    @Override
    public synchronized void taskProcessingComplete(boolean processed,
            long execTime,
            DocHandle docHandle,
            Object extRef) {
        // Counters must change before the state is told, so that checkAllExtendedComplete sees
        // this task as completed.
        m_cumulatedTaskExecutionTime += execTime;
        ++m_nbCompletedTasks;
        // In ALL_TASKS_EXTENDED this may be the last outstanding task, moving to CLOSED and
        // notifying the task set listener.
        m_currentState.taskProcessingComplete();
        // Only a success resets the run of failures; a failed task already raised the count in
        // taskProcessingError.
        if (processed)
            m_consecutiveErrors = 0;
        // Update status
        String docId = docHandle.getId().toString();
        ExecutionMode mode = m_schedulingProperties.getExecutionMode();
        try {
            // A failure to record the status is logged and swallowed, so the counters and state
            // already updated stay consistent.
            m_statusKeeper.setUpToDate(docId,
                    m_docSetId.toString(),
                    docHandle.getLastModified (),
                    docHandle.getInitialLastModified (),
                    mode);
        } catch (ContentException ce) {
            Logger.logError(this, "Exception updating status (document " + docId + ", docset " + m_docsetName + ")", ce);
        }

    }


    @Override
    public synchronized void taskProcessingCanceled() {

        // A canceled task counts as completed so the docset can still close, and separately as
        // canceled for the summary.
        ++m_nbCompletedTasks;
        ++m_nbCanceledTasks;
        m_currentState.taskProcessingComplete();
    }


    @Override
    public synchronized void taskProcessingError(Exception e,
                                                 Object extRef) {
        // No state overrides this, so the shared counting and threshold logic in State applies in
        // every state.
        m_currentState.taskProcessingError(e);
    }


    @Override
    public String toString() {
        return m_docsetName;
    }


    // ////////////////////////////////////////////////////////
    // Protected/private methods
    // ////////////////////////////////////////////////////////

    private boolean internalHasNextTask()
    throws ContentException {

        DocHandle docHandle;
        boolean uptodate;

        // Loops until it finds a document needing work. Example: the iterator yields A, A, B with
        // A stale; the first call returns a task for A, the next call sees A equal to
        // m_lastIdRead, skips it, then returns a task for B.
        do {
            if (!m_docHandles.hasNext()) {
                // Iterator exhausted: no task is prefetched and m_prefetchedTask keeps its old
                // value.
                return false;
            }
            docHandle = m_docHandles.next();
            ContentId id = docHandle.getId();
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Fetched following document from iterator: " + docHandle + " in docset " +  m_docsetName);
            }
            if (id.equals(m_lastIdRead)) {
                if (Logger.isWarnEnabled (this)) {
                    Logger.logWarn (this, "Duplicate returned document. Dochandle=" + docHandle + ", docid=" + id + " in docset " + m_docsetName);
                }
                // A duplicate is handled like an up-to-date document: skipped without counting as
                // an error.
                uptodate = true;
            }
            else {
                m_lastIdRead = id;
                ExecutionMode mode = m_schedulingProperties.getExecutionMode();
                long lastModified = docHandle.getLastModified();
                // The status keeper decides from the document's last-modified time and the
                // execution mode whether work is needed.
                uptodate = m_statusKeeper.isUpToDate(id.toString(), m_docSetId.toString(), lastModified, mode);
                // Do not count it as an erroneous task.
                if (uptodate) {
                    if (Logger.isDebugEnabled(this)) {
                        Logger.logDebug(this, "Skipping up-to-date document " + docHandle + " in docset " + m_docsetName);
                    }
                }
            }

        } while (uptodate);

        // The task reports back to this task set, with no external reference, unlike queue tasks.
        m_prefetchedTask = new AnalysisTask(docHandle,
                                            m_schedulingProperties,
                                            m_taskProcessor,
                                            this,
                                            null);

        return true;

    }



    // ///////////////////////////////////////
    // State management
    // ///////////////////////////////////////

    /**
     *
     * Main interface for all states
     *
     */
    private abstract class State {


        /**
         *
         * State name, for debugging purposes only. Displayed
         * in the State's toString method.
         *
         */
        private final String m_stateName;


        /**
         *
         * Constructor.
         *
         * @param name state name. Will be the result of the toString method.
         *
         */
        private State(String name) {
            m_stateName = name;
        }


        @Override
        public String toString() {
            return m_stateName;
        }


        abstract boolean hasNextTask()
        throws ContentException;

        abstract Task nextTask()
        throws NoSuchElementException, ContentException;

        /**
         * Shared by all states. AnalysisTask calls this before taskProcessingComplete, so at this
         * point the failing task is not yet counted as completed.
         */
        void taskProcessingError(Exception e) {
            ++m_nbErrorTasks;
            ++m_consecutiveErrors;
            if (m_firstProcessingError == null)
                m_firstProcessingError = e;
            // The stop happens on the 1000th consecutive failure. Since the failing task is still
            // outstanding, the extended count exceeds the completed count, the state becomes
            // ALL_TASKS_EXTENDED, no more tasks are handed out, and the following completion
            // callback closes the set.
            if (m_consecutiveErrors > MAX_ALLOWED_CONSECUTIVE_FAILURES) {
                if (Logger.isWarnEnabled(DocsetTaskSet.this))
                    Logger.logWarn(DocsetTaskSet.this, m_consecutiveErrors + " consecutive errors. Stopping task processing");
                checkAllExtendedComplete();
            }
        }

        abstract void taskProcessingComplete();
        abstract void close();

        /**
         * Every state change goes through here so the transition can be logged.
         */
        protected void setState(State newState) {

            // Performance consideration: avoid
            // invoking Logger.isDebugEnabled
            if (Logger.DETAILED_LOGS_ENABLED) {
                if (Logger.isDebugEnabled(DocsetTaskSet.this))
                    Logger.logDebug(DocsetTaskSet.this,
                            "Moving from state " + m_currentState
                            + " to state " + newState
                            + " in DocsetTaskSet " + DocsetTaskSet.this);
            }
            m_currentState = newState;
        }

        protected void checkAllExtendedComplete() {

            // More completions than extended tasks would mean a callback was counted twice.
            assert (m_nbCompletedTasks <= m_nbExtendedTasks)
                : "Bug in tracking completed tasks (m_nbCompletedTasks="
                    + m_nbCompletedTasks + ", m_nbExtendedTasks="
                    + m_nbExtendedTasks + ")";

            // Example: 5 tasks extended and 3 completed gives ALL_TASKS_EXTENDED; each of the two
            // later completions calls this method again, and the second one closes the set.
            if (m_nbExtendedTasks == m_nbCompletedTasks) {
                if (m_nbExtendedTasks > 0 && Logger.isActivityEnabled(Logger.ActivityLevel.NORMAL)) {
                   StringBuilder sb = new StringBuilder();
                   sb.append("Docset completed: ").append(m_docsetName).append('.');
                   sb.append(" tasks:").append(m_nbExtendedTasks);
                   // Success is derived rather than counted: 10 extended, 2 errors and 1 canceled
                   // log 7 successes.
                   sb.append(" success:").append(m_nbExtendedTasks - m_nbErrorTasks - m_nbCanceledTasks);
                   sb.append(" canceled:").append(m_nbCanceledTasks);
                   sb.append(" errors:").append(m_nbErrorTasks);
                   Logger.logActivity(Logger.ActivityLevel.NORMAL, sb.toString());
                }
                // The state is switched before the listener runs, so any call the listener makes
                // back into this object on the same thread already sees CLOSED.
                setState(CLOSED);
                m_taskSetListener.tasksetProcessingComplete(m_firstProcessingError,
                                                            m_nbCompletedTasks,
                                                            m_nbErrorTasks);
            } else {
                setState(ALL_TASKS_EXTENDED);
            }
        }
    }


    /**
     *
     * Initial state. On {@link State#hasNextTask}, checks whether a next
     * task is available and moves to NEXT_TASK_FETCHED if so; otherwise
     * checks whether all extended tasks have completed.
     *
     */
    private class NextTaskNotFetched extends State {

        NextTaskNotFetched() {
            super("NEXT_TASK_NOT_FETCHED");
        }

        @Override
        boolean hasNextTask()
        throws ContentException {
            // Prefetches the task so the following nextTask only hands it out.
            if (internalHasNextTask()) {
                setState(NEXT_TASK_FETCHED);
                return true;
            }

            else {
                // Abort handshake
                checkAllExtendedComplete();
                return false;
            }
        }


        @Override
        Task nextTask()
        throws NoSuchElementException, ContentException {
            if (internalHasNextTask()) {
                // Counted before the task leaves, so its completion can never exceed the extended
                // count; the state stays NEXT_TASK_NOT_FETCHED.
                ++m_nbExtendedTasks;
                return m_prefetchedTask;

            } else {
                // Abort handshake
                checkAllExtendedComplete();
                // The state has already moved to CLOSED or ALL_TASKS_EXTENDED before the exception
                // is thrown.
                throw new NoSuchElementException("No more tasks. " + this);

            }
        }

        /**
         * Completions here need no check: it happens once the iterator runs dry or close is
         * called.
         */
        void taskProcessingComplete() {
            // ignore in that state
        }

        void close() {
            checkAllExtendedComplete();
        }
    }


    private class NextTaskFetched extends State {

        NextTaskFetched() {
            super("NEXT_TASK_FETCHED");
        }

        @Override
        boolean hasNextTask() {
            // A task is already prefetched and not yet handed out.
            return true;
        }

        @Override
        Task nextTask() {
             // Hands out the prefetched task; the next hasNextTask reads the iterator again.
             ++m_nbExtendedTasks;
             setState(NEXT_TASK_NOT_FETCHED);
             return m_prefetchedTask;
         }

        /**
         * More documents may remain, so completions wait until the iterator is exhausted.
         */
        void taskProcessingComplete() {
            // ignore in that state
        }

        /**
         * Closing drops the prefetched task, which was never counted as extended.
         */
        void close() {
            checkAllExtendedComplete();
        }
    }



    private class AllTasksExtended extends State {

        AllTasksExtended() {
            super("ALL_TASKS_EXTENDED");
        }

        @Override
        boolean hasNextTask() {
            // No task can come after all documents have been handed out.
            return false;
        }

        @Override
        Task nextTask()
        throws NoSuchElementException {

            throw new NoSuchElementException("No more tasks. " + this);
        }

        void taskProcessingComplete() {
            // Each completion rechecks the counts; the last outstanding one moves the set to
            // CLOSED.
            checkAllExtendedComplete();
        }

        /**
         * Closing changes nothing here; the outstanding completions still close the set.
         */
        void close() {
            // do nothing
        }
    }



    private class Closed extends State {

        Closed() {
            super("CLOSED");
        }

        @Override
        boolean hasNextTask() {
            return false;
        }

        @Override
        Task nextTask()
        throws NoSuchElementException {

            throw new NoSuchElementException("No more tasks. " + this);
        }

        /**
         * Every extended task had completed before CLOSED was entered, so no completion should
         * arrive here.
         */
        void taskProcessingComplete() {
            // This must never be called
            assert false : "Unexpected message in " + this;
        }

        void close() {
            // do nothing
        }
    }

}
