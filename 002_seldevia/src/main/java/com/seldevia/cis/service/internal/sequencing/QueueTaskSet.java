package com.seldevia.cis.service.internal.sequencing;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.scheduling.QueueProcessingSchedulingProperties;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;

import java.util.NoSuchElementException;

/**
 *
 * <p>
 * Implementation of {@link TaskSet} for
 * queue processing.
 * </p>
 *
 *
 */

public class QueueTaskSet implements TaskSet, AnalysisTaskListener {

    // ////////////////////////////////////////////////////////
    // Private constants
    // ////////////////////////////////////////////////////////

    static private final SchedulingProperties QUEUE_SCHEDULING_PROPERTIES
            = new QueueProcessingSchedulingProperties();

    /**
     * One static id is shared by every QueueTaskSet, so all instances compare equal as task sets.
     */
    static private final TaskSetId QUEUE_TASKSET_ID = new IdentityId();

    // ////////////////////////////////////////////////////////
    // State-managing and notification variables
    // ////////////////////////////////////////////////////////

    /**
     * True if there is no queue processing
     */
    private final boolean m_empty;

    // Task processor for all created tasks
    private final TaskProcessor m_taskProcessor;

    // Listener for task execution completion
    private final TaskSetListener m_taskSetListener;

    // content factory
    private final ContentFactory m_contentFactory;

    // queue processing documents (those that are in the queue)
    private final ContentIterator<QueueItem> m_docs;

    // the next task to be executed.
    private Task m_nextTask = null;

    // whether the above field is valid.
    private boolean m_fetchedNextTask = false;

    // whether this object has been closed
    private boolean m_closed = false;

    //
    // How many tasks have been processed
    //
    private int m_docs_processed = 0;

    // Cumulated task execution time
    private long m_cumulatedTaskExecutionTime = 0;

    // ////////////////////////////////////////////////////////
    // Construction interface
    // ////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public QueueTaskSet(ContentSession contentSession,
            TaskProcessor taskProcessor, TaskSetListener taskSetListener,
            ContentFactory contentFactory) throws ContentException {

        if (Logger.isDebugEnabled(this))
            Logger.logDebug(this, "Creating queue task set");

        // Normal form: items come from the content factory's queue iterator.
        m_empty = false;
        m_taskProcessor = taskProcessor;
        m_taskSetListener = taskSetListener;
        m_contentFactory = contentFactory;
        // if the iterator cannot be retrieved, we propagate the exception
        m_docs = contentFactory.getQueueProcessingDocs(contentSession);

    }

    /**
     * Empty form constructor
     */
    public QueueTaskSet(TaskSetListener taskSetListener) {

        // Empty form with no queue to read. hasNextTask always returns false, and close still
        // notifies the listener once.
        m_empty = true;
        m_taskProcessor = null;
        m_taskSetListener = taskSetListener;
        m_contentFactory = null;
        m_docs = null;

    }

    // ////////////////////////////////////////////////////////
    // TaskSet implementation
    // ////////////////////////////////////////////////////////

    @Override
    public TaskSetId getId() {
        return QUEUE_TASKSET_ID;
    }

    @Override
    public synchronized boolean hasNextTask() throws ContentException {

        // if we have fetched the task, we can just return immediately
        if (m_fetchedNextTask) {
            // Repeated calls return the same pending task without reading further items.
            return true;
        }
        // if this object is closed or we don't process the queue, immediate
        // response
        if (m_closed || m_empty) {
            return false;
        }
        // otherwise we loop through the items to find a document ready for
        // processing
        QueueItem queue_item;

        // A session is created per lookup and released in the finally block on every path,
        // including the early return when the queue runs out.
        ContentSession sess = m_contentFactory.createSession();
        try {
            // Iteration also locks the iterator itself, in addition to this task set's monitor.
            synchronized (m_docs) {
                while (true) {
                    if (!m_docs.hasNext())
                        return false; // no more docs in the queue
                    queue_item = m_docs.next();
                    // Items not available are consumed and skipped; this iterator does not revisit
                    // them.
                    if (queue_item.isAvailableForProcessing(sess)) {
                        break;
                    }
                }
            }
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Found a task ready for processing document " +
                        queue_item.getDocHandle(sess).getName());
            }

            // The queue item travels as the extension reference, so the listener callbacks can
            // mark it.
            m_nextTask = new AnalysisTask(
                    queue_item.getDocHandle(sess),
                    QUEUE_SCHEDULING_PROPERTIES,
                    m_taskProcessor,
                    this,
                    queue_item);
            m_fetchedNextTask = true; // we fetched the next task

            return true;
        } finally {
            sess.release();
        }

    }

    @Override
    public synchronized Task nextTask() throws NoSuchElementException,
            ContentException {

        // if we didn't fetch the next task yet, try to do so
        if (!m_fetchedNextTask && !hasNextTask()) {
            throw new NoSuchElementException("No more tasks");
        }
        // Cleared so the next call fetches a fresh item.
        m_fetchedNextTask = false;
        // Counts tasks handed out, not finished; getTaskCount and the completion report use this
        // number.
        m_docs_processed++;
        return m_nextTask;

    }

    @Override
    public synchronized void close(ContentException e)
            throws ContentException {

        if (e != null) {
            Logger.logError(this, "Queue processing error ("
                    + this.getTaskCount() + " documents processed)", e);
        }

        // Only the first call notifies the listener and closes the iterator. The error count is
        // always reported as 0.
        if (!m_closed) {
            m_closed = true;
            m_taskSetListener.tasksetProcessingComplete(e, this.getTaskCount(), (int) 0);
            // Null in the empty form.
            if (m_docs != null) {
                m_docs.close();
            }
        }
    }

    @Override
    public synchronized int getTaskCount() {
        return m_docs_processed;
    }

    @Override
    public synchronized long getCumulatedTaskExecutionTime() {
        return m_cumulatedTaskExecutionTime;
    }

    // /////////////////////////////////////////////////////////////
    // AnalysisTaskListener implementation
    // /////////////////////////////////////////////////////////////

    @Override
    public void taskProcessingStarts(Object extRef) {
        QueueItem queue_item = (QueueItem) extRef;
        // Starts as the null session, so the finally block has something to release even when
        // createSession fails.
        ContentSession sess = NullContentSession.SESS;
        try {
            sess = m_contentFactory.createSession();
            // A failure to mark the item is only logged; task processing still goes ahead.
            queue_item.markInProgress(sess);
        } catch (ContentException ce) {
            Logger.logError(this, "Error notifying queue processing task start.",
                    ce);
        } finally {
            sess.release();
        }
    }

    @Override
    public void taskProcessingComplete(boolean processed, long execTime,
            DocHandle docHandle, Object extRef) {
        QueueItem queue_item = (QueueItem) extRef;
        // Only the time total needs the monitor; the item marking runs outside it.
        synchronized (this) {
            m_cumulatedTaskExecutionTime += execTime;
        }
        ContentSession sess = NullContentSession.SESS;
        try {
            sess = m_contentFactory.createSession();
            // A failed task arrives here with processed false, after taskProcessingError, so it is
            // marked failed.
            if (processed) {
                queue_item.markCompleted(sess);
            } else {
                queue_item.markFailed(sess);
            }
        } catch (ContentException ce) {
            Logger.logError(this, "Error notifying queue processing task completion. "
                    + "processed=" + processed, ce);
        } finally {
            sess.release();
        }
    }

    /**
     * Canceled items are not marked.
     */
    @Override
    public void taskProcessingCanceled() {
        // ignore
    }

    @Override
    public void taskProcessingError(Exception e, Object extRef) {
        QueueItem queue_item = (QueueItem) extRef;
        // Only logs; the taskProcessingComplete call that follows marks the item failed.
        Logger.logError(this, "Queue processing error " + queue_item, e);
    }

}
