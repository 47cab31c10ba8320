/*
 * Lets one thread block until a task reaches a terminal state and then read its outcome.
 * waitForCompletion waits on this object's monitor until one of the three terminal callbacks sets
 * the ended flag and calls notifyAll, after which isSuccess and getException are meaningful. Each
 * instance records one outcome, and the asserts reject a second terminal callback when assertions
 * are enabled.
 */
package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.DocHandle;

public class WaiterTaskListener implements TaskListener {
    private boolean m_ended;
    private boolean m_success;
    private Exception m_exception;

    /**
     * The loop rechecks the flag after every wake-up, and returns at once if the task had already
     * ended before the call.
     */
    public synchronized void waitForCompletion() throws InterruptedException {        
        while (!m_ended) {
            wait();
        }
    }

    public synchronized boolean isSuccess() {
        assert m_ended;
        return m_success;
    }
         

    public synchronized Exception getException() {
        assert m_ended;
        return m_exception;
    }

    public void taskProcessingStarts(Object extRef) {
    }

    public synchronized void taskProcessingComplete(boolean success, long executionTime, DocHandle document, Object extRef) {
        assert !m_ended;
        this.m_ended = true;
        this.m_success = success;
        this.m_exception = null;
        notifyAll();                
    }

    /**
     * Leaves the same state as a completion with success false, so a caller reading isSuccess and
     * getException cannot tell the two apart.
     */
    public synchronized void taskProcessingCanceled() {
        assert !m_ended;
        this.m_ended = true;
        this.m_success = false;
        this.m_exception  = null;       
        notifyAll();
    }

    public synchronized void taskProcessingError(Exception e, Object extRef) {
        assert !m_ended;
        this.m_ended = true;
        this.m_success = false;
        this.m_exception  = e;        
        notifyAll();
    }   
}
