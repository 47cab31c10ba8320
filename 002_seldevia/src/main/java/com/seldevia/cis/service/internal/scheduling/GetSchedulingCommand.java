/*
 * Reads a docset's scheduling properties in a fresh content session and passes them to the state
 * machine's schedulingReadComplete. A ContentException or RuntimeException is logged and reported
 * as a recoverable externalError, an Error is logged and rethrown, and the session is released in
 * finally.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.shared.log.Logger;

/**
 * Command to get the current scheduling properties of a docset from the docbase.
 */
class GetSchedulingCommand extends Command
{
    GetSchedulingCommand(DocSetExecution docset, StateMachine sm,
            ContentFactory contentFactory, int stateMachineGeneration) {
        super(sm, contentFactory, stateMachineGeneration);
        m_docset = docset;
    }

    /**
     * Retrieves the docset scheduling properties from the docbase.
     */
    @Override
    void doRun() {
        // The null session placeholder keeps the release in finally valid when createSession
        // fails.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            // The properties are fetched and delivered in one step, so the state machine receives
            // them only when the read succeeds and never alongside externalError.
            m_stateMachine.schedulingReadComplete(m_docset.getSchedulingProperties(session));
        } catch (ContentException e) {
            Logger.logError(this, "Error reading the scheduling properties of a docset", e);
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

    private final DocSetExecution m_docset;
}
