package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.execution.ExecutionEnvironment;

/**
 * A specific operation to be executed.
 */
public interface Task {

    /**
     * @return A non-null {@link ContentId} object.
     */
    ContentId getContentId();

    /**
     * Processing of the task takes place here.
     * <p>
     * Note that if an exception is raised during task processing (or any other 
     * object created by it), it obligation is up to the task implementation to 
     * catch it.
     * 
     * @param executionEnv
     *            The execution environment to use for task processing.
     */
    void execute(ExecutionEnvironment executionEnv);
	
	/**
	 * Cancels a task.
	 */
	void cancel();
}
