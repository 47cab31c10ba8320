package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.DocHandle;

/**
 * Implemented by objects that are in charge on the Task workflows after their execution
 * is completed.
 *
 */
public interface TaskListener {
    void taskProcessingStarts(Object extRef);

    /**
     * Called once the task has run, while taskProcessingCanceled carries no reference and no
     * cause.
     */
    void taskProcessingComplete(boolean success, long executionTime, DocHandle document, Object extRef);

    void taskProcessingCanceled();

    void taskProcessingError(Exception e, Object extRef);
}
