package com.seldevia.cis.service.internal.sequencing;

/**
 * Must be implemented to receive callbacks on the progress of the underlying task
 * sets.
 */
public interface TaskSetListener {
    /**
     * Called when the processing of a tasks set is finished.
     * 
     * @param exception
     *            <code>null</code> if the operation terminated normally,
     *            otherwise an instance of the exception that caused the unexpected abortion.
     * @param taskProcessedCount number of tasks which where executed in the taskset
     * @param taskFailedCount number of tasks which where failed
     */
    void tasksetProcessingComplete(Exception exception, int taskProcessedCount, int taskFailedCount);
}
