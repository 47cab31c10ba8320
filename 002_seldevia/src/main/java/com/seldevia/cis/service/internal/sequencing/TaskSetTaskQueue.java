package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.log.Logger;

/**
 * A task queue fed by a task set.
 */
class TaskSetTaskQueue extends TaskQueue {

    /** Task set. */
    private final TaskSet m_taskSet;

    /** Exception raised during iteration, if any. */
    private ContentException m_exception;

    /**
     * Constructor
     * 
     * @param capacity
     * @param taskSet
     */
    TaskSetTaskQueue(int capacity, TaskSet taskSet) {
        super(new TaskSetTaskQueueId(taskSet), capacity);
        m_taskSet = taskSet;
    }

    /**
     * Register an exceptions during iteration.
     * 
     * @param e
     *            an exceptions.
     */
    void setIteratorException(ContentException e) {
        // Stored before closing so doClose can report it to the task set.
        synchronized (getSynchronizationObject()) {
            assert !isClosed();
            assert m_exception == null;
            m_exception = e;
        }
    }

    /**
     * Close the taskset and report the task set execution result.
     * 
     * @see TaskQueue#doClose()
     */
    @Override
    void doClose() {
        synchronized (getSynchronizationObject()) {
            // m_closed is set only after localClose returns, so this holds on both closing paths.
            if (!isClosed()) {
                try {
                    m_taskSet.close(m_exception);
                } catch (final ContentException e) {
                    // Logged and not thrown, since doClose runs from inside pollTask or close.
                    Logger.logError(this, e);
                }
            }
        }
    }
}
