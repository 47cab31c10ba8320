package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.DocHandle;

/**
 *
 * Class to be notified of {@link AnalysisTask} task happenings (task processing started/complete/canceled/failed).
 *
 */

public interface AnalysisTaskListener {

    /**
     *
     * This method is called to notify the start of processing on a task.
     *
     */
    void taskProcessingStarts(Object extRef);

    /**
     *
     * This method is called to notify the end of processing on a task.
     *
     */
    void taskProcessingComplete(boolean processed, long execTime, DocHandle docHandle, Object extRef);


    /**
     *
     * This method is called to notify that the task has been canceled.
     *
     */
    void taskProcessingCanceled();

    /**
     * This method is called to notify that the task has failed
     */
    void taskProcessingError(Exception e, Object extRef);

}
