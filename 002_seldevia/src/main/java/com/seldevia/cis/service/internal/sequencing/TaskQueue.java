package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.yvv.util.BoundedBlockingQueue;

import java.util.HashSet;
import java.util.Set;

/**
 * All access must be done to the synchronization object of this queue. See
 * {@link #getSynchronizationObject()}. And in particular this is essential when
 * TaskQueue is used as a chained list of TaskQueues to avoid concurrent access.
 */
abstract class TaskQueue {

    /** This queue's identifier. */
    private final TaskQueueId m_id;

    /** This queue's asynchronous access. */
    private final BoundedBlockingQueue<Task> m_queue;

    /**
     * Set of contentId in the queue. Allows to avoid having to analyse twice
     * the same ContentId.
     */
    private final Set<ContentId> m_queuedIds;

    /** Queue appended to this one, if any. */
    private TaskQueue m_subQueue;

    /** No more tasks are added in this task queue. */
    private boolean m_noMoreSupplied;

    /** This queue is closed (but eventually its sub-queue might not be). */
    private boolean m_locallyClosed;

    /** This queue is closed and offers no more task. */
    private boolean m_closed;

    /**
     * Create a new queue.
     * 
     * @param id
     * @param capacity
     */
    TaskQueue(TaskQueueId id, int capacity) {
        m_id = id;
        m_queue = new BoundedBlockingQueue<Task>(capacity);
        m_queuedIds = new HashSet<ContentId>();
        m_noMoreSupplied = false; // Must be by default
        m_closed = false; // Must be by default
    }

    /**
     * @return this object's identifier.
     */
    TaskQueueId getId() {
        return m_id;
    }

    /**
     * All synchronized sections must be done on the returned object. So that
     * chained tasks queue do not access concurrently.
     * 
     * @return This object's synchronization object.
     */
    Object getSynchronizationObject() {
        // Every method locks this object, so callers use it for compound steps that span several
        // calls.
        return m_queue;
    }

    /**
     * @return the number of tasks held in this queue
     */
    int size() {
        synchronized (m_queue) {
            if (m_subQueue == null) {
                return m_queue.size();
            } else {
                // The count covers the whole chain of appended queues.
                return m_queue.size() + m_subQueue.size();
            }
        }
    }

    /**
     * Put a new task into the queue.
     * 
     * @param task
     * @throws InterruptedException 
     */
    void putTask(Task task) throws InterruptedException {
        synchronized (m_queue) {
            assert !m_noMoreSupplied;
            assert task != null;
            // Uniqueness is the caller's duty; RoundRobinSequencer filters ids before calling
            // putTask.
            assert !m_queuedIds.contains(task.getContentId());
            m_queuedIds.add(task.getContentId());
            m_queue.put(task);
        }
    }

    /**
     * Maybe the queue contains a Task of same ID in the queue or its sub-queue.
     * 
     * @param id
     *            a ContentId
     * @return true if found it
     */
    boolean containsTask(ContentId id) {
        synchronized (m_queue) {
            if (m_queuedIds.contains(id)) {
                return true;
            } else if (m_subQueue != null) {
                // The lookup walks the whole chain, so a duplicate in any appended queue is found.
                return m_subQueue.containsTask(id);
            } else {
                return false;
            }
        }
    }

    /**
     * Append the content of the provided queue to thi sone.
     * <p>
     * The provided queue must have the same {@link TaskQueueId}.
     * 
     * @param queue
     */
    void appendQueue(TaskQueue queue) {
        assert m_id.equals(queue.getId());
        synchronized (m_queue) {
            // Appended at the end of the chain, so queues are served in the order they were added.
            if (m_subQueue == null) {
                m_subQueue = queue;
            } else {
                m_subQueue.appendQueue(queue);
            }
        }
    }

    /**
     * Retrieve and remove a the head of the queue only if it is open.
     * 
     * @return A task, or <tt>null</tt> if the queue is empty.
     */
    Task pollTask() {
        Task task;
        synchronized (m_queue) {
            assert !m_closed;
            // Local tasks are served first; the sub-queue is polled only once this queue is empty.
            task = m_queue.poll();
            if (task != null) {
                m_queuedIds.remove(task.getContentId());
            } else if (m_subQueue != null) {
                task = m_subQueue.pollTask();
            }
            // The last task has just been pulled, it is not up to the
            // creator of the task queue to close it. So we must do it
            if (m_noMoreSupplied && isEmpty()) {
                localClose();
            }
        }
        return task;
    }

    /**
     * Returns whether this task queue is empty or not.
     * 
     * @return <tt>true</tt> if this queue is empty, <tt>false</tt>
     *         otherwise.
     */
    boolean isEmpty() {
        synchronized (m_queue) {
            if (m_subQueue == null) {
                return m_queue.isEmpty();
            } else {
                return m_queue.isEmpty() && m_subQueue.isEmpty();
            }
        }
    }

    /** Indicate that this queue will get no more tasks. */
    void setNoMoreSupplied() {
        synchronized (m_queue) {
            m_noMoreSupplied = true;
        }
    }

    /**
     * @return <code>true</code> when this task queue is closed and will not
     *         offer anymore tasks when polled
     */
    boolean isClosed() {
        synchronized (m_queue) {
            if (m_subQueue == null) {
                return m_closed;
            } else {
                // The chain counts as closed only when every queue in it is closed.
                return m_closed && m_subQueue.isClosed();
            }
        }
    }

    /**
     * Close this queue and its sub-queue. Once it is closed you cannot amdit or
     * retrieve any task from this task queue.
     */
    final void close() {
        synchronized (m_queue) {
            assert !m_closed;
            // localClose asserts no more tasks are supplied and the local queue is empty, so
            // close() is only legal on a finished, drained queue.
            localClose();
            if (m_subQueue != null) {
                m_subQueue.close();
            }
            m_closed = true;
        }
    }

    /**
     * Perform the local queue closing if necessary.
     */
    private void localClose() {
        synchronized (m_queue) {
            // Guards doClose from running twice, once from pollTask and again from close().
            if (!m_locallyClosed) {
                assert m_noMoreSupplied;
                assert m_queue.isEmpty();
                doClose();
                m_locallyClosed = true;
            }
        }
    }

    /**
     * To override to choose the action to perform when closing the queue.
     */
    abstract void doClose();
}
