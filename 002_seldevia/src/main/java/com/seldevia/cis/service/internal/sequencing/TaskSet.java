package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;

import java.util.NoSuchElementException;

/**
 * Represents a collection of tasks and additional tasks related information.
 */
public interface TaskSet {

    /**
	 * @return an identifier.
	 */
    TaskSetId getId();
    
    /**
     * Returns whether a task can later be obtained from this set by calling the
     * <code>nextTask</code> method.
     */
    boolean hasNextTask() throws ContentException;

    /**
     * Get the next task from this set.
     * @return a {@link Task}
     * 
     * @throws NoSuchElementException
     *                 When there are no more tasks.
     * @throws ContentException if an error occurs.
     */
    Task nextTask() throws NoSuchElementException, ContentException;
    
    /**
     * Closes this task set. Passing an exception indicates an abnormal
     * termination of this task set.
     * 
     * @param exception if any the exception on this task set.
     * @throws ContentException 
     */
    void close(ContentException exception) throws ContentException;
    
    /**
     * @return the number of tasks available in this task set.
     */
    int getTaskCount();
    
    /**
     * @return the cumulated task execution time in this taskset computed by the
     *         last call to {@link #close(ContentException)}.
     */
    long getCumulatedTaskExecutionTime();
}
