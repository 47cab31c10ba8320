/*
 * Runnable that tells a StateMachineListener that the state machine for a given docset id has
 * stopped, passing both the id and the machine.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.shared.log.Logger;

class NotifyStoppedCall implements Runnable
{
    NotifyStoppedCall(StateMachineListener scheduler, ContentId docsetId, StateMachine stateMachine) {
        m_scheduler = scheduler;
        m_docsetId = docsetId;
        m_stateMachine = stateMachine;
    }

    /* implementation of Runnable.run */
    public void run() {
        try {
            m_scheduler.stateMachineStopped(m_docsetId, m_stateMachine);
        } catch (Throwable t) {
            Logger.logError(this, "Uncaught exception in " + NotifyStoppedCall.class.getName(), t);
        }
    }

    private final StateMachineListener m_scheduler;
    private final ContentId m_docsetId;
    private final StateMachine m_stateMachine;
}
