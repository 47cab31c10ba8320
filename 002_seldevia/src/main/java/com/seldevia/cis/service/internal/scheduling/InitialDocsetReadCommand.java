/*
 * Loads a docset for the first time from its id: in a new session it creates the DocSetExecution,
 * refreshes its content and gives the loaded object to the state machine's
 * initialDocsetReadComplete. A docset that no longer exists is reported as unrecoverable with
 * externalError(true). Other content and runtime exceptions are reported as recoverable, and an
 * Error is logged and rethrown.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.StaleContentException;
import com.seldevia.cis.shared.log.Logger;

/**
 * Command to read a docset for the first time from the docbase.
 */
class InitialDocsetReadCommand extends Command
{
    InitialDocsetReadCommand(ContentId docsetId, StateMachine sm,
            ContentFactory contentFactory, int stateMachineGeneration) {
        super(sm, contentFactory, stateMachineGeneration);
        m_docsetId = docsetId;
    }

    /**
     * Retrieves the docset metadata from the docbase.
     */
    @Override
    void doRun() {
        // Placeholder session so finally can release even if createSession throws.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            DocSetExecution docset = m_contentFactory.createDocSetExecutionById(m_docsetId,
                    session);
            // The object built from the id is refreshed before hand-off so the state machine
            // receives it with its content loaded; a StaleContentException here means the docset
            // is gone.
            docset.refreshContent(session);
            m_stateMachine.initialDocsetReadComplete(docset);
        } catch (StaleContentException e) {
            Logger.logError(this, "Docset object does not exist anymore. Stopping state machine", e);
            m_stateMachine.externalError(true);
            return;
        } catch (ContentException e) {
            Logger.logError(this, "Error reading a docset definition for the first time", e);
            m_stateMachine.externalError(false);
        } catch (RuntimeException e) {
            Logger.logError(this, "Abnormal exception (probably a bug)", e);
            m_stateMachine.externalError(false);
        } catch (Error e) {
            Logger.logError(this, "Fatal error", e);
            throw e;
        } finally {
            session.release();
        }
    }

    private final ContentId m_docsetId;
}
