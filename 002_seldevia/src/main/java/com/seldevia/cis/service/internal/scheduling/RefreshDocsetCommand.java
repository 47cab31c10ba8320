/*
 * Reloads an existing docset from the docbase in a new session and then tells the state machine
 * with docsetRefreshComplete. If the docset no longer exists, the StaleContentException is
 * reported through externalError(true). Other content or runtime failures use
 * externalError(false), an Error is logged and rethrown, and the session is released in every
 * case.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.service.internal.content.StaleContentException;
import com.seldevia.cis.shared.log.Logger;

/**
 * Command to refresh a docset object from the docbase following a refresh request from the docbase.
 */
class RefreshDocsetCommand extends Command
{
    RefreshDocsetCommand(DocSetExecution docset, StateMachine sm,
            ContentFactory contentFactory, int stateMachineGeneration) {
        super(sm, contentFactory, stateMachineGeneration);
        m_docset = docset;
    }

    /**
     * Refreshes the docset metadata from the docbase.
     */
    @Override
    void doRun() {
        // Starts as the null session so release in finally has an object even if createSession
        // throws.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            // docsetRefreshComplete runs only after refreshContent returns, so the state machine
            // is never told of a refresh that threw.
            m_docset.refreshContent(session);
            m_stateMachine.docsetRefreshComplete();
        } catch (StaleContentException e) {
            Logger.logError(this, "Docset object does not exist anymore. Stopping state machine", e);
            m_stateMachine.externalError(true);
            return;
        } catch (ContentException e) {
            Logger.logError(this, "Error reading/refreshing a docset definition", e);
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
