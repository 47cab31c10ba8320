package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.NullContentSession;
import com.seldevia.cis.shared.log.Logger;

/**
 * This {@code Command} instance runs after the execution of a docset and records the end of
 * the execution in its scheduling properties.
 */

class SetSchedulingEndRunCommand extends Command {

    private final DocSetExecution m_docset;

    /**
      * Constructs an instance of this class for a given docset.
      * @param docset the synchronized docset object scheduled for execution
      * @param stateMachine the state machine performing the command
      * @param contentFactory a content factory to set up the session in which to run the command
      * @param generation the generation of the docset execution performed by this command
      */

    SetSchedulingEndRunCommand(DocSetExecution docset, StateMachine stateMachine,
                                        ContentFactory contentFactory, int generation) {
        super(stateMachine, contentFactory, generation);
        m_docset = docset;
    }

    @Override
    void doRun() {
        // Starting from NullContentSession.SESS lets the finally block call release even when
        // createSession throws.
        ContentSession session = NullContentSession.SESS;
        try {
            session = m_contentFactory.createSession();
            SchedulingProperties sp = m_docset.getSchedulingProperties(session);
            // m_generation ties this update to the execution this command was created for.
            sp.setExecutionTerminatedExternalState(session, m_generation);

        } catch (ContentException e) {
            Logger.logError(this, "Error recording the processing end date of a docset", e);
            // Passing false reports the failure as one that is not to be retried.
            m_stateMachine.externalError(false);

        } catch (RuntimeException e) {
            Logger.logError(this, "Abnormal exception (probably a bug)", e);
            m_stateMachine.externalError(false);

        } catch (Error e) {
            Logger.logError(this, "Fatal error", e);
            // Errors are logged and rethrown rather than reported to the state machine; the
            // finally block still releases the session.
            throw e;

        } finally {
            session.release();
        }
    }
}
