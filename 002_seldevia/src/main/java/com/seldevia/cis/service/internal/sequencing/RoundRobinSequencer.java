package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.BoundedBlockingQueue;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class RoundRobinSequencer implements Sequencer {

    /** Maximal number of queued tasksets. */
    private static final int TASK_SET_QUEUE_CAPACITY = 1000;

    /** Capacity of the priority task queue. */
    private static final int PRIORITY_QUEUE_CAPACITY = 10;

    /**
     * Maximal number of task a taskset may provide at any given time.
     * <p>
     * The role of this parameter is to limit the memory footprint when a huge
     * number of tasks belonging to a same taskset.
     */
    private static final int TASK_QUEUE_CAPACITY = 100;

    /**
     * Tasks are put into taskqueues instead of being directly added one by one.
     * This parameter defines after how many gathered tasks they are added to
     * the task queue.
     */
    private static final int ADDED_TASKS_NOTIFICATION = 10;

    /** End mark. */
    private static final TaskQueue END_MARK = new PriorityTaskQueue(1);

    /**
     * Tasksets waiting to be processed.
     * <p>
     * All acessed must be done withing synchronized sections!!
     */
    private final BoundedBlockingQueue<TaskQueue> m_taskSetQueue = new BoundedBlockingQueue<TaskQueue>(TASK_SET_QUEUE_CAPACITY);

    /**
     * This queue is used to give priority to a set of tasks.
     */
    private TaskQueue m_priorityTaskQueue;

    /** Indicates whether the sequencer is being stopped. */
    private volatile boolean m_discard;

    /**
     * Create a new RoundRobinSequencer.
     */
    public RoundRobinSequencer() {
        // Created already closed so the first addPriorityTask sees isClosed() and builds a fresh
        // queue at the head; setNoMoreSupplied must come first because close() asserts it on an
        // empty queue.
        m_priorityTaskQueue = new PriorityTaskQueue(PRIORITY_QUEUE_CAPACITY);
        m_priorityTaskQueue.setNoMoreSupplied();
        m_priorityTaskQueue.close();
    }

    /**
     * Adds a new task set to the sequencer. If the taskset yields no task, it
     * is closed immediately.
     * 
     * @param taskSet
     *            The tasksets containing additionnal tasks to process.
     * @throws InterruptedException
     *             if this operation is interrupted before having a result.
     * @throws ContentException
     *             if an error occurs while enumerating the task set.
     */
    public void addTaskSet(TaskSet taskSet) throws InterruptedException, ContentException {
        // Counts tasks actually queued, after duplicates and discarded tasks are dropped; zero
        // means the taskset is closed at the end of this method.
        int addedDocs = 0;

        assert taskSet != null;
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Adding a new set of tasks to process: " + taskSet);
        }

        // We create a new tasks queue for this task set. This queue is not of
        // priority.
        TaskSetTaskQueue taskQueue = new TaskSetTaskQueue(TASK_QUEUE_CAPACITY, taskSet);

        // Then look if we already have a queue of this task set in the
        // sequencer
        TaskQueue oldQueue = getTaskQueue(new TaskSetTaskQueueId(taskSet));
        // If we found an old queue, we synchronize on it because the rest of
        // the method will alter it
        if (oldQueue != null) {
            // A re-added taskset is chained behind its pending queue, so only the root queue ever
            // sits in m_taskSetQueue and ids are checked across the whole chain.
            synchronized (oldQueue.getSynchronizationObject()) {
                // The new task queue is appended to the old queue, so that
                // its tasks are served once the old queue is exhausted
                oldQueue.appendQueue(taskQueue);
            }
        }

        // Tasks are buffered and handed over in batches of ADDED_TASKS_NOTIFICATION; e.g. 25 tasks
        // go in as 10, 10, then 5 from the finally block.
        Queue<Task> tasks = new LinkedList<Task>();
        try {
            try {
                while (taskSet.hasNextTask() && !m_discard) {
                    tasks.add(taskSet.nextTask());
                    if (tasks.size() == ADDED_TASKS_NOTIFICATION) {
                        // addTasks always empties the buffer, so the size test fires again every
                        // 10 tasks; the last full batch also marks the queue as no longer
                        // supplied.
                        addedDocs += addTasks(tasks, taskQueue, oldQueue, !taskSet.hasNextTask());
                    }
                }
            } catch (final ContentException e) {
                // the tasks gathered so far are still added and this exception
                // will be forwaded to the taskset execution listener
                Logger.logError(this, "Exception while adding documents to process", e);
                // Recorded before rethrowing so that closing the queue passes the exception to
                // TaskSet.close.
                taskQueue.setIteratorException(e);
                throw e;
            } finally {
                // Flushes a partial batch, including tasks gathered before a ContentException;
                // with an empty buffer it returns 0 without touching the queue.
                addedDocs += addTasks(tasks, taskQueue, oldQueue, true);
            }
        } finally {
            // cancel remaining tasks, if any
            for (Task task : tasks) {
                // Only tasks never handed to a queue remain here, for instance when addTasks was
                // interrupted.
                task.cancel();
            }

            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Total of " + addedDocs + " not up-to-date documents found in taskset "
                        + taskSet);
            }

            synchronized (taskQueue.getSynchronizationObject()) {
                // There will be no more tasks to add neither from this method
                // nor from the receiver of a possible oldQueue object
                taskQueue.setNoMoreSupplied();
                // A discarding thread may accesses to the synchronized
                // structure in order to alter it
                if (m_discard) {
                    // While stopping, the queue is pulled out of rotation and drained so no
                    // consumer receives its tasks.
                    m_taskSetQueue.remove(taskQueue);
                    while (!taskQueue.isEmpty()) {
                        Task task = taskQueue.pollTask();
                        task.cancel();
                    }
                }
                // In case there were no task available for processing in the
                // taskset or in case we are stopping without having
                // seen all tasks, we close the taskset result immediately.
                if (addedDocs == 0 || m_discard && !taskQueue.isClosed()) {
                    assert !m_taskSetQueue.contains(taskQueue);
                    taskQueue.close();
                }
            }
        }
    }

    /**
     * Search for an already existing TaskQueue with the proper id.
     * 
     * @param id
     *            A TaskQueueId
     * @return The TaskQueue with this id if found.
     */
    private TaskQueue getTaskQueue(TaskQueueId id) {
        // Iterated under the same monitor that putTaskQueue and stop hold, so no queue is added
        // mid-scan.
        synchronized (m_taskSetQueue) {
            Iterator<TaskQueue> iterator = m_taskSetQueue.iterator();
            while (iterator.hasNext()) {
                TaskQueue queue = iterator.next();
                if (id.equals(queue.getId())) {
                    return queue;
                }
            }
        }
        return null;
    }

    /**
     * Add a priority task.
     * 
     * @param task
     *            Task to add to the priority queue.
     * @throws InterruptedException
     */
    public synchronized void addPriorityTask(Task task) throws InterruptedException {
        synchronized (m_priorityTaskQueue.getSynchronizationObject()) {
            // if priortity queue already given for processing
            if (m_priorityTaskQueue.isClosed()) {
                // create a new priority queue
                m_priorityTaskQueue = new PriorityTaskQueue(PRIORITY_QUEUE_CAPACITY);
                m_priorityTaskQueue.putTask(task);
                // Placed at the head so its first task is handed out before any taskset queue.
                putTaskQueue(m_priorityTaskQueue, true);
                // if it is not closed then can still add it there
            } else {
                // cancel the same task if already present, else it could
                // be processed more than once
                if (m_priorityTaskQueue.containsTask(task.getContentId())) {
                    // putTask asserts the id is absent, so a duplicate is cancelled rather than
                    // queued twice.
                    task.cancel();
                } else {
                    m_priorityTaskQueue.putTask(task);
                }
            }
        }
    }

    /**
     * @see Sequencer#nextTask()
     */
    public Task nextTask() throws InterruptedException {
        // Blocks until some queue holds a task or stop() has put END_MARK.
        TaskQueue taskQueue = m_taskSetQueue.take();
        if (taskQueue == END_MARK) {
            // The end mark is put back so every other consumer blocked in take() also wakes and
            // returns null.
            m_taskSetQueue.put(END_MARK);
            return null;
        }

        Task task;
        synchronized (taskQueue.getSynchronizationObject()) {
            task = taskQueue.pollTask();
            // There should always be a least one task in an available task
            // queue
            assert task != null : "There should always be at least one task in an available task queue";
            // When discarding then cancel all tasks
            if (m_discard) {
                while (!taskQueue.isEmpty()) {
                    Task cancelledTask = taskQueue.pollTask();
                    cancelledTask.cancel();
                }
                task.cancel();
                task = null;
            }

            // Requeued at the tail: each queue yields one task per turn, e.g. sets A, B, C give
            // A1, B1, C1, A2, ...
            if (!taskQueue.isEmpty()) {
                // All queues in m_tasksetQueue are supposed to be opened
                assert !taskQueue.isClosed() : "Closed task queue added";
                putTaskQueue(taskQueue, false);
            }
        }
        return task;
    }

    /**
     * Add a set of tasks in the provided taskqueue. Duplicate task entries are
     * ignored.
     * 
     * @param tasks
     *            the tasks to add
     * @param taskQueue
     *            the queue where they will go
     * @param oldQueue
     *            a potential (maybe null) queue where to look for already
     *            present entries
     * @param taskQueueNoMoreSupplied
     *            if this is the last task set of this queue (means that this
     *            queue will never get anymore)
     * @return the number of tasks added
     * @throws InterruptedException
     */
    private int addTasks(Queue<Task> tasks, TaskQueue taskQueue, TaskQueue oldQueue,
            boolean taskQueueNoMoreSupplied) throws InterruptedException {
        // For a re-added taskset the root is the pending queue already in rotation; otherwise the
        // new queue is its own root.
        TaskQueue rootQueue = (oldQueue != null) ? oldQueue : taskQueue;
        // We look for tasks already present (in the case where the same
        // taskset was re-scheduled while it was pending)
        filterTasks(tasks, rootQueue);
        // There is no work to do for this task queue
        if (tasks.isEmpty()) {
            return 0;
        }
        // Then we can continue and add these found tasks in the taskQueue.

        int addedTaskCount = 0;
        synchronized (taskQueue.getSynchronizationObject()) {
            synchronized (rootQueue.getSynchronizationObject()) {
                // The m_taskSetQueue should not contain any empty queue
                if (rootQueue.isEmpty()) {
                    assert !m_taskSetQueue.contains(rootQueue) : "The task set queue should not contain any empty task queue";
                    // This is the first entry for this task set
                    taskQueue.putTask(tasks.remove());
                    addedTaskCount++;
                    putTaskQueue(rootQueue, false);
                }
            }

            // Add the remaining tasks to the task queue
            while (!tasks.isEmpty()) {
                Task task = tasks.remove();
                // If discarding, then cancel task
                if (m_discard) {
                    task.cancel();
                } else {
                    taskQueue.putTask(task);
                    addedTaskCount++;
                }
            }
            // Set only after all tasks are in, since putTask asserts the flag is still clear.
            if (taskQueueNoMoreSupplied) {
                taskQueue.setNoMoreSupplied();
            }
        }
        if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Added " + addedTaskCount + " tasks to queue");
        }
        return addedTaskCount;
    }

    /**
     * Filter out a list of tasks too look if they are already present in a
     * queue.
     * 
     * @param tasks
     *            tasks to look for
     * @param queue
     *            queue in which to look for them
     */
    private void filterTasks(Queue<Task> tasks, TaskQueue queue) {
        // Also catches duplicates within one batch: with ids [a, b, a] and a queue that already
        // holds b, only the first a is kept.
        Set<ContentId> localIds = new HashSet<ContentId>(tasks.size());
        synchronized (queue.getSynchronizationObject()) {
            Iterator<Task> iterator = tasks.iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                ContentId id = task.getContentId();
                // If the ID is already in the queue or in the set being build,
                // we got it twice
                if (queue.containsTask(id) || localIds.contains(id)) {
                    // Give up this task, we do not want to process twice
                    // the same ContentId at a time
                    task.cancel();
                    iterator.remove();
                } else {
                    localIds.add(id);
                }
            }
        }
    }

    /**
     * Put back a taskqueue in the m_tasksetQueue.
     * 
     * @param taskQueue
     * @param head
     *            if <code>true</code> the queue is placed in the head
     *            position, in the tail otherwise.
     * @throws InterruptedException
     */
    private void putTaskQueue(TaskQueue taskQueue, boolean head) throws InterruptedException {
        synchronized (m_taskSetQueue) {
            // If discarding, then cancel all entries of taskQueue
            if (m_discard) {
                while (!taskQueue.isEmpty()) {
                    Task task = taskQueue.pollTask();
                    task.cancel();
                }
            } else {
                assert !m_taskSetQueue.contains(END_MARK);
                if (head) {
                    m_taskSetQueue.putHead(taskQueue);
                } else {
                    m_taskSetQueue.put(taskQueue);
                }
            }
        }
    }

    /**
     * Sets the sequencer to <i>stopping mode</i>, which will cause subsequent
     * calls to <code>nextTask</code> to return <code>null</code>,
     * indicating that no more operations are available for processing. This
     * operation should only be called from a side thread, and must not raise
     * any exception.
     */
    public void stop() {
        // Setting the flag and queuing END_MARK under the putTaskQueue lock ensures no queue is
        // put after the end mark.
        synchronized (m_taskSetQueue) {
            m_discard = true;
            try {
                m_taskSetQueue.put(END_MARK);
            } catch (final InterruptedException e) {
                // Logged rather than thrown, as stop() must not raise any exception.
                Logger.logError(this, "Abnormal interruption of stopper thread", e);
            }
        }
    }
}
