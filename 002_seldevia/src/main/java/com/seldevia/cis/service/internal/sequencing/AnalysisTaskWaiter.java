package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.DocHandle;

/**
 *
 * <p>
 * Basic task waiter. Waits until the task is complete, then
 * returns the status (processed or not) and the exception, if any.
 *
 *
 */


public class AnalysisTaskWaiter implements AnalysisTaskListener {


    // ///////////////////////
    // Instance variables
    // ///////////////////////

    /**
     *
     * True if the call has ended.
     *
     */
    private boolean m_ended;


    /**
     *
     * True if the last task has been processed.
     *
     */
    private boolean m_processed;

    /**
     *
     * Non null if the task failed with exception.
     *
     */
    private Exception m_exception;


    // ///////////////////////
    // Public methods
    // ///////////////////////


    /**
     *
     * Waits until the task becomes complete.
     *
     */
    public synchronized void waitForCompletion()
            throws InterruptedException {

        // Loops to guard against spurious wakeups. Returns at once if a terminal notification
        // already arrived.
        while (!m_ended)
            wait();
    }


    /**
     *
     * Returns true if the last task execution has succeeded. Requires
     * that the task has completed.
     *
     */
    public synchronized boolean isProcessed() {
        // Checked only with assertions enabled. Without them, a call before completion returns the
        // initial false.
        assert m_ended;
        return m_processed;
    }



    /**
     *
     * Returns non null if the task failed with exception. Requires
     * that the task has completed.
     *
     */
    public synchronized Exception getException() {
        assert m_ended;
        return m_exception;
    }


    
    // ///////////////////////
    // AnalysisTaskListener
    // ///////////////////////


    
    @Override
    public void taskProcessingStarts(Object extRef) {
        // we don't care, we will notify only once the task has
        // completed or errored
    }

    @Override
    public synchronized void taskProcessingComplete(boolean processed,
                                                    long execTime,
                                                    DocHandle docHandle,
                                                    Object extRef) {

        // After a failure AnalysisTask calls taskProcessingError first, then this method with
        // processed false: the error already recorded is kept.
        if (m_exception != null) {
            return;
        }
        assert !m_ended;

        m_ended = true;
        m_processed = processed;
        m_exception = null;
        // Wakes every thread blocked in waitForCompletion.
        notifyAll();
    }


    @Override
    public synchronized void taskProcessingCanceled() {

        assert !m_ended;

        m_ended = true;
        m_processed = false;
        m_exception = null;
        notifyAll();
    }


    @Override
    public synchronized void taskProcessingError(Exception e,
                                                 Object extRef) {

        assert !m_ended;

        m_ended = true;
        m_processed = false;
        m_exception = e;
        notifyAll();
    }

}
