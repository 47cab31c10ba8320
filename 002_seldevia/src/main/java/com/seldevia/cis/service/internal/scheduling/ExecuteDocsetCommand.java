/*
 * Starts one run of a docset. doRun opens a long-run content session, records the execution start
 * time in the docset's scheduling properties, and builds a DocsetTaskSet whose tasks go through an
 * AnalysisTaskProcessor with an AssignerResultHandler. It then hands that task set to the
 * sequencer. This command is also the task set's listener, so when processing finishes,
 * tasksetProcessingComplete forwards the processed and error counts to the state machine's
 * executionEnded. Failures before the hand-off are reported through externalError, while a failure
 * inside the sequencer hand-off goes to iteratorError instead.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.StaleContentException;
import com.seldevia.cis.service.internal.content.analysis.AnalysisResultHandler;
import com.seldevia.cis.service.internal.content.analysis.AnalysisTaskProcessor;
import com.seldevia.cis.service.internal.content.analysis.AssignerResultHandler;
import com.seldevia.cis.service.internal.sequencing.DocsetTaskSet;
import com.seldevia.cis.service.internal.sequencing.Sequencer;
import com.seldevia.cis.service.internal.sequencing.TaskProcessor;
import com.seldevia.cis.service.internal.sequencing.TaskSet;
import com.seldevia.cis.service.internal.sequencing.TaskSetListener;
import com.seldevia.cis.shared.log.Logger;

import java.util.Date;

class ExecuteDocsetCommand extends Command implements TaskSetListener
{
    ExecuteDocsetCommand(DocSetExecution docset, StateMachine sm, ContentFactory contentFactory,
            Sequencer sequencer, int stateMachineGeneration) {
        super(sm, contentFactory, stateMachineGeneration);
        m_docset = docset;
        m_sequencer = sequencer;
    }

    /**
     * Marks the docset execution as starting, then hands the docset task set to the sequencer.
     */
    @Override
    void doRun() {
        // Starting from the null session lets the finally block call release even when
        // createSession throws.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            session.setLongRun(true);
            // The start is written before the task set exists, so a stale docset that still fails
            // after the single retry in setExecutionStarting ends the run here as unrecoverable.
            setExecutionStarting(session);
            TaskSet taskSet = createTaskSet(session);
            try {
                m_sequencer.addTaskSet(taskSet);
            } catch (ContentException e) {
                m_stateMachine.iteratorError();
            }
        } catch (StaleContentException e) {
            Logger.logError(this, "Docset object does not exist anymore. Stopping state machine", e);
            m_stateMachine.externalError(true);
            return;
        } catch (ContentException e) {
            Logger.logError(this, "Error creating docset task set", e);
            m_stateMachine.externalError(false);
            return;
        } catch (InterruptedException e) {
            Logger.logError(this, "Abnormal interruption of task producer", e);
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

    private DocsetTaskSet createTaskSet(ContentSession session) throws ContentException {
        AnalysisResultHandler resultHandler = new AssignerResultHandler(m_contentFactory);
        TaskProcessor taskProcessor = new AnalysisTaskProcessor(m_contentFactory, resultHandler);
        return new DocsetTaskSet(m_docset, session, taskProcessor, this, m_contentFactory);
    }

    /**
     * Stamps the start time, tagged with the inherited m_generation, on the scheduling properties.
     * On StaleContentException it logs, reloads the docset and tries once more with a new Date,
     * and a second failure propagates to doRun.
     */
    private void setExecutionStarting(ContentSession session) throws ContentException {
        // Set execution starting at current time
        try {
            m_docset.getSchedulingProperties(session).setExecutionStarting(new Date(), session,
                    m_generation);
        } catch (StaleContentException ce) {
            // refresh content and retry once
            Logger
                    .logError(
                            this,
                            "save of dm_docset_run at start of run failed, try to refresh it before the save once",
                            ce);
            m_docset.refreshContent(session);
            m_docset.getSchedulingProperties(session).setExecutionStarting(new Date(), session,
                    m_generation);
        }
    }

    private final Sequencer m_sequencer;
    private final DocSetExecution m_docset;
}
