package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;
import com.seldevia.cis.service.internal.execution.ExecutionException;

/**
 * Interface that defines an object in charge of processing an analysis task.
 */
public interface TaskProcessor {

    /**
     * This method is in charge of processing an analysis task.
     * 
     * @param task A non-null analysis task to process.
     * @param executionEnv associated environment
     * @throws ExecutionException if an error occurs during task execution. 
     * @throws ContentException potentially thrown by task processing routine.
     */
    void process(AnalysisTask task, ExecutionEnvironment executionEnv) throws ExecutionException, ContentException;
}
