package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;

/**
 * In charge of scheduling execution of specific operations.
 * <p>
 * The Sequencer is notified of task set availability, and hands out their
 * tasks according to some specific order.
 * <p>
 * There is no restriction regarding the order of each operation; it may or may
 * not be different from the order in which additionnal tasks sets are passed to
 * the sequencer.
 */
public interface Sequencer {

    /**
     * Adds a new set of tasks to the sequencer.
     * 
     * @param taskSet
     *            The tasks to add.
     * @throws InterruptedException
     *             If this operation is interrupted before it stops spooling new
     *             tasks to the sequencer (e.g. the sequencer is stopping).
     * @throws ContentException
     *            If an error occcurs enumerating the task set.
     */
    void addTaskSet(TaskSet taskSet) throws InterruptedException, ContentException;

    /**
     * Adds a new task into the sequencer and gives the latter a priority
     * treatment.
     * 
     * @param task
     *            A task to add.
     * @throws InterruptedException
     */
    void addPriorityTask(Task task) throws InterruptedException;

    /**
     * Returns the next task that is due to be processed. The null value is
     * returned once the sequencer has been stopped.
     * 
     * @return the next task to proces, or <tt>null</tt> if this sequencer is
     *         stopping.
     * @throws InterruptedException
     *             if interrupted while waiting for future tasks
     */
    Task nextTask() throws InterruptedException;

    /**
     * Stops the sequencer. After a call to this method:
     * <ul>
     * <li> each thread blocked in a call to <code>nextTask</code> is
     * woken up and return <code>null</code>,
     * <li> subsequent calls to <code>nextTask</code> will return 
     * <code>null</code> immediately,
     * </ul>
     */
    void stop();
}
