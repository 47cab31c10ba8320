package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.DocSetExecution;

import java.util.concurrent.TimeUnit;

/**
 * A state machine is responsible for scheduling the processing of a docset. The names of its
 * states are defined as constants in this interface.
 *
 * @see StateMachineListener as a description of the client callback methods.
 */

public interface StateMachine {

    /** Name of the timer wait state. */
    String TIMER_WAIT_NAME = "TIMER_WAIT";

    /** Name of the docset refresh state. */
    String REFRESH_DOCSET_NAME = "REFRESH_DOCSET";

    /** Name of the initial docset read state. */

    String INITIAL_DOCSET_READ_NAME = "INITIAL_DOCSET_READ";

    /** Name of the executing state. */
    String EXECUTING_NAME = "EXECUTING";

    /** Name of the executing state with a pending synchronization. */
    String EXECUTING_PENDING_SYNCHRO_NAME = "EXECUTING_PENDING_SYNCHRO";

    /** Name of the end state. */
    String FINAL_NAME = "FINAL";

    /** Name of the error state. */
    String ERROR_NAME = "ERROR";


    /** Name of the schedule refresh state. */
    String REFRESH_SCHEDULE_NAME = "REFRESH_SCHEDULE";

    /** Name of the schedule refresh state with a pending synchronization. */
    String REFRESH_SCHEDULE_PENDING_SYNCHRONIZE_NAME = "REFRESH_SCHEDULE_PENDING_SYNCHRONIZE";


    /**
     * Synchronizes the state machine with the current docset configuration.
     *
     * @param forceRun should the docset be run anyway?
     *
     * @return  {@code true} if the state machine accepts the synchronization, otherwise
     *  {@code false}
     */

    boolean synchronize(boolean forceRun);

    /**
     * Stops the scheduling state machine. A stopped state machine cannot be used again.
     *
     * @return {@code true} if the caller may wait for the termination of the state machine
     * with {@link #awaitTermination}, otherwise {@code false}
     */

    boolean stop();

    /** Is the state machine currently executing docset scheduling logic? */

    boolean isProcessing();

    /** Waits up to the timeout specified for the state machine to be stopped.
     * @param timeout the maximum time to wait
     * @param unit the unit in which the timeout period is measured.
     * @throws InterruptedException if the wait has been interrupted
     */

    void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * Updates the state machine when the docset has terminated its processing.
     * @param e the exception raised by the execution, if any
     * @param documentCount the number of documents processed by the docset execution.
     * @param minimumDocstamp the minimum docstamp of the execution
     */

    void executionEnded(Exception e, int documentCount, int minimumDocstamp);

    /**
     * Notifies the state machine that the docset refresh is complete.
     */

    void docsetRefreshComplete();

    /**
     * Notifies the state machine that the initial read of the docset is complete.
     * @param docset the docset that has been read
     */

    void initialDocsetReadComplete(DocSetExecution docset);

    /**
     * Notifies the state machine that the scheduling properties have been read.
     * @param schedule the scheduling properties read
     */

    void schedulingReadComplete(SchedulingProperties schedule);

    /**
     * The method is called when iterating fails.
     */
    void iteratorError();

    /**
     * The method is called when an external error occurs.
     * @param retry Can we retry the operation?
     */
    void externalError(boolean retry);
}
