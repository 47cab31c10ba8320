/*
 * Represents one pending detection request for a document and passes its result from the thread
 * that finishes processing to the thread that asks for it. The constructor registers the task with
 * TaskIdManager. Then taskComplete, taskError or abort records the outcome under the object's lock
 * and calls notify. getDetectedEntities waits for that outcome, turns abort and error states into
 * LuxidException, and unregisters the task. A CAS counts as successful unless its workflow status
 * is 70000 or higher, and parsing fills separate detected and filtered entity lists.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.temis.uima.Information;
import com.temis.uima.Message;
import com.temis.uima.WorkflowInformation;
import com.temis.uima.util.InformationHelper;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.collection.impl.base_cpm.container.ServiceConnectionException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;
import org.apache.uima.resource.ResourceProcessException;

/**
 * A request to detect entities for a specific document.
 */
class EntityDetectionTask
{
    private final DocInfo m_docInfo;
    private final String m_docLanguage;
    private final EntityDetectionPlan m_plan;
    private final CharBuffer m_textContent;
    private final long m_timeout;
    private final LuxidEntityParser m_entityParser;

    private final int m_id;
    private Collection<Entity> m_detectedEntities;
    private Collection<Entity> m_filteredEntities;
    private boolean m_taskEnded;
    private boolean m_aborted;
    private boolean m_error;
    private Throwable m_causeException;


    EntityDetectionTask(DocInfo docInfo, String docLanguage, EntityDetectionPlan plan, CharBuffer textContent,
        long timeout, LuxidEntityParser entityParser)
    {
        assert docInfo != null;
        assert textContent != null;
        assert timeout >= 0;

        m_docInfo = docInfo;
        m_docLanguage = docLanguage;
        m_plan = plan;
        m_textContent = textContent;
        m_timeout = timeout;
        m_entityParser = entityParser;

        // Registration comes after all final fields are set. unregisterTask is called only in
        // getDetectedEntities, so the task stays reachable by abortAllTasks until its result is
        // requested.
        m_id = TaskIdManager.access().registerTask(this);
        m_taskEnded = false;
        m_detectedEntities = null;
        m_filteredEntities = null;
        m_aborted = false;
        m_causeException = null;
    }

    DocInfo getDocInfo()
    {
        return m_docInfo;
    }

    String getDocLanguage()
    {
        return m_docLanguage;
    }

    CharBuffer getTextContent()
    {
        return m_textContent;
    }

    int getId()
    {
        return m_id;
    }

    /**
     * Blocks until the task ends or the timeout elapses, copies the outcome under the lock, then
     * throws or returns outside it.
     */
    DetectionTaskResult getDetectedEntities() throws InterruptedException, LuxidException
    {
        boolean aborted, error;
        Throwable exception;
        Collection<Entity> detectedEntities, filteredEntities;
        try
        {
            synchronized (this)
            {
                // waitTaskCompletion is also synchronized on this object; the lock is reentrant
                // and wait releases it, so completion callbacks can still run.
                waitTaskCompletion();
                aborted = m_aborted;
                error = m_error;
                exception = m_causeException;
                detectedEntities = m_detectedEntities;
                filteredEntities = m_filteredEntities;
            }

            // Abort is checked before error, so an aborted task reports abort even when an error
            // was also recorded.
            if (aborted)
            {
                throw new LuxidException("Entity detection aborted");
            }

            if (error)
            {
                if (isConnectionError(exception))
                {
                    // Report that the current connection is broken
                    EntityDetectionTaskManager.access().signalBrokenConnection();

                    throw new LuxidException("Connection error during entity detection", exception);
                }
                else
                {
                    // When the CAS status alone marked the failure, no exception was recorded and
                    // the cause passed here is null.
                    throw new LuxidException(exception);
                }
            }
        }
        finally
        {
            // Use a finally to make sure the task is unregistered whatever are the cause of the
            // method leaving (normal or exceptional)
            TaskIdManager.access().unregisterTask(this);
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Got results (" + (detectedEntities == null ? 0 : detectedEntities.size())
                + " entities) for document " + m_docInfo);
        }

        return new DetectionTaskResult(detectedEntities, filteredEntities);
    }

    synchronized void taskComplete(CAS cas)
    {
        // Fresh lists are created before the status check, so a failed CAS still leaves empty,
        // non-null collections.
        m_detectedEntities = new ArrayList<Entity>();
        m_filteredEntities = new ArrayList<Entity>();

        try
        {
            boolean success = checkSuccess(cas);
            if (success)
            {
                // Parse detected entities
                m_entityParser.parseDetectedEntities(cas, m_detectedEntities, m_filteredEntities,
                    m_docInfo.getDocName(), m_plan, m_textContent);
            }
            else
            {
                m_error = true;
            }
        }
        catch (CASException e)
        {
            // A CAS access failure is recorded like a status failure but keeps the exception as
            // the cause.
            m_error = true;
            m_causeException = e;
        }

        // Set after parsing and inside the lock, so the waiting thread resumes only once the lists
        // are finished.
        m_taskEnded = true;

        // notify wakes a single waiter; getDetectedEntities is the only method here that waits.
        notify();
    }

    synchronized void taskError(Throwable exception)
    {
        assert exception != null;

        // A ResourceProcessException caused by ServiceConnectionException recorded here is later
        // reported as a broken connection.
        m_error = true;
        m_causeException = exception;
        m_taskEnded = true;

        notify();
    }

    synchronized void abort()
    {
        m_aborted = true;
        m_taskEnded = true;

        // Notify resource to unblock getDetectedEntities() method
        notify();
    }

    static int abortAllTasks()
    {
        // Aborts every registered task, including ones that have completed but whose results were
        // not yet collected. For example, three registered tasks give a return value of 3.
        Collection<EntityDetectionTask> tasks = TaskIdManager.access().getAllRegisteredTasks();

        for (EntityDetectionTask task : tasks)
        {
            task.abort();
        }

        if (Logger.isDebugEnabled(EntityDetectionTask.class))
        {
            Logger.logDebug(EntityDetectionTask.class, tasks.size() + " tasks aborted");
        }

        return tasks.size();
    }

    private boolean checkSuccess(CAS cas) throws CASException
    {
        // Check the Luxid CAS status
        JCas jcas = cas.getJCas();
        InformationHelper infoHelper = new InformationHelper(jcas);
        Information info = infoHelper.getInformation();
        if (info != null)
        {
            WorkflowInformation winfo = info.getWorkflowState();
            if (winfo != null)
            {
                // Log errors in CAS message list
                FSArray messages = winfo.getMessages();
                if (messages != null)
                {
                    for (int i = 0; i < messages.size(); i ++)
                    {
                        Message message = (Message) messages.get(i);

                        if (message != null)
                        {
                            // Levels of 70000 and up are logged as errors, 60000 and up as
                            // warnings, 50000 and up as info, and anything lower as debug; level
                            // 65000, for example, becomes a warning.
                            if (message.getLevel() >= 70000)
                            {
                                Logger.logError(this, message.getLevel() + "|" + message.getOrigin() + "|"
                                    + message.getMessage());
                            }
                            else if (message.getLevel() >= 60000)
                            {
                                Logger.logWarn(this, message.getLevel() + "|" + message.getOrigin() + "|"
                                    + message.getMessage());
                            }
                            else if (message.getLevel() >= 50000)
                            {
                                Logger.logInfo(this, message.getLevel() + "|" + message.getOrigin() + "|"
                                    + message.getMessage());
                            }
                            else
                            {
                                Logger.logDebug(this, message.getLevel() + "|" + message.getOrigin() + "|"
                                    + message.getMessage());
                            }
                        }
                    }
                }

                int status = winfo.getStatus();
                // Success means a workflow status below 70000, the same bound used for error-level
                // messages: 69999 passes and 70000 fails.
                return (status < 70000);
            }
        }

        // Reached only when the CAS information or workflow state is missing, which is logged and
        // still treated as success.
        Logger.logWarn(this, "Failed to get CAS status");
        return true;
    }

    private synchronized void waitTaskCompletion() throws InterruptedException, LuxidException
    {
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Waiting for results for document " + m_docInfo);
        }

        long startTime = System.currentTimeMillis();

        // Loops because wait can return early. Each pass waits the full timeout again, so with a
        // 5000 ms timeout an early wakeup at 3000 ms leads to a next check near 8000 ms.
        while (! m_taskEnded)
        {
            // A timeout of 0 makes wait block until notified.
            wait(m_timeout);
            // The end flag is checked before the clock, so a task that finishes right at the
            // deadline is still returned rather than timed out.
            if (! m_taskEnded && System.currentTimeMillis() - startTime >= m_timeout)
            {
                throw new LuxidException("Entity detection task timeout for document "
                    + m_docInfo);
            }
        }
    }

    private static boolean isConnectionError(Throwable error)
    {
        // A null error fails both instanceof tests and counts as not a connection error.
        if (error instanceof ResourceProcessException
            && error.getCause() instanceof ServiceConnectionException)
        {
            return true;
        }

        return false;
    }

    /**
     * Pairs the detected and filtered entity lists produced by the parser for one task; only
     * getDetectedEntities builds it.
     */
    static class DetectionTaskResult
    {
        private final Collection<Entity> m_detectedEntities;
        private final Collection<Entity> m_filteredEntities;

        private DetectionTaskResult(Collection<Entity> detectedEntities, Collection<Entity> filteredEntities)
        {
            m_detectedEntities = detectedEntities;
            m_filteredEntities = filteredEntities;
        }

        Collection<Entity> getDetectedEntities()
        {
            return m_detectedEntities;
        }

        Collection<Entity> getFilteredEntities()
        {
            return m_filteredEntities;
        }

    }
}
