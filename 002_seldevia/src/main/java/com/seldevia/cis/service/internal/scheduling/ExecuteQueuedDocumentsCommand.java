/*
 * Starts one pass over the queued documents. doRun opens a long-run session, builds a QueueTaskSet
 * and hands it to the sequencer; QueueProcessingStateMachine runs this command through its
 * executor with generation -1. The command is registered as the task set's listener and passes the
 * processed and error counts to executionEnded when the set completes. The queue classifier
 * factory decides the kind of task set: an empty one when there is none, otherwise one whose tasks
 * go through an AnalysisTaskProcessor and AssignerResultHandler. Any Exception while building or
 * adding the set is logged and reported with externalError(false), and an Error is rethrown.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.analysis.AnalysisResultHandler;
import com.seldevia.cis.service.internal.content.analysis.AnalysisTaskProcessor;
import com.seldevia.cis.service.internal.content.analysis.AssignerResultHandler;
import com.seldevia.cis.service.internal.sequencing.QueueTaskSet;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.internal.sequencing.TaskProcessor;
import com.seldevia.cis.service.internal.sequencing.TaskSet;
import com.seldevia.cis.service.internal.sequencing.TaskSetListener;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.classification.ClassifierFactory;

/**
 * Command to retrieve the queued documents from the docbase and initiate the analysis of them.
 */
class ExecuteQueuedDocumentsCommand extends Command implements TaskSetListener
{
    ExecuteQueuedDocumentsCommand(QueueProcessingStateMachine sm, ContentFactory contentFactory,
            Sequencer sequencer, int stateMachineGeneration) {
        super(sm, contentFactory, stateMachineGeneration);
        m_sequencer = sequencer;
    }

    /**
     * Creates the queue processing task set and hands it to the sequencer.
     */
    @Override
    void doRun() {
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            session.setLongRun(true);
            TaskSet taskSet = createTaskSet(session);
            // Unlike the docset command, a ContentException from the sequencer falls through to
            // the outer handler and is reported as an external error.
            m_sequencer.addTaskSet(taskSet);
        } catch (ContentException e) {
            Logger.logError(this, "Error creating queue processing task set", e);
            m_stateMachine.externalError(false);
            return;
        } catch (InterruptedException e) {
            Logger.logError(this, "Abnormal interruption of queue task producer", e);
            m_stateMachine.externalError(false);
            return;
        } catch (RuntimeException e) {
            Logger.logError(this, "Abnormal exception (probably a bug)", e);
            m_stateMachine.externalError(false);
            return;
        } catch (java.lang.Error e) {
            Logger.logError(this, "Fatal error", e);
            throw e;
        } finally {
            session.release();
        }
    }

    /* implementation of TaskSetListener.tasksetProcessingComplete */
    public void tasksetProcessingComplete(Exception sampleError, int numProcessedDocs,
                                          int numErrorDocs) {
        m_stateMachine.executionEnded(sampleError, numProcessedDocs, numErrorDocs);
    }

    private QueueTaskSet createTaskSet(ContentSession session) throws ContentException {
        ClassifierFactory queueClassifierFactory;
        // Any exception from the classifier lookup, checked or not, is wrapped in ContentException
        // so doRun handles it as a content error.
        try {
            queueClassifierFactory = m_contentFactory.getClassifierManager()
                    .getQueueClassifierFactory(m_contentFactory, session);
        } catch (Exception e) {
            throw new ContentException(e);
        }
        // A null factory means no taxonomies apply; the single-argument QueueTaskSet carries only
        // the listener and no session or processor.
        if (queueClassifierFactory == null) {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "No taxonomies found to process queued documents");
            }
            // Create an empty taskset
            return new QueueTaskSet(this);
        }
        // Same AnalysisTaskProcessor and AssignerResultHandler pairing that ExecuteDocsetCommand
        // uses, each built fresh for this task set.
        AnalysisResultHandler resultHandler = new AssignerResultHandler(m_contentFactory);
        TaskProcessor taskProcessor = new AnalysisTaskProcessor(m_contentFactory, resultHandler);
        return new QueueTaskSet(session, taskProcessor, this, m_contentFactory);
    }

    private final Sequencer m_sequencer;
}
