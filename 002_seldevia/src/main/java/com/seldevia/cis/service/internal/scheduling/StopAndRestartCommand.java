package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentId;

/**
 * Instances of this class trigger the restart of a potentially flawed state machine.
 * @see StateMachineListener#stopAndRestart(ContentId, boolean, long)
 */

class StopAndRestartCommand implements Runnable {

    /**
     * Implementing Runnable lets the restart request be handed off and run later on another
     * thread.
     */
    private final StateMachineListener m_scheduler;
    private final ContentId m_docsetId;
    private final boolean m_forceRun;
    private final long m_restartDelay;

    /**
     *
     * @param scheduler the listener performing the restart
     * @param docsetId the ID of the docset associated with the stopping state machine
     * @param forceRun indicates whether the docset must be forcibly run once the state
     * machine is recreated
     * @param restartDelay the time that must elapse before the state machine is recreated
     */

    StopAndRestartCommand(StateMachineListener scheduler, ContentId docsetId,
                                    boolean forceRun, long restartDelay) {
        m_scheduler = scheduler;
        m_docsetId = docsetId;
        m_forceRun = forceRun;
        m_restartDelay = restartDelay;
    }

    @Override
    public void run() {
        // The restart delay is applied by the listener; Scheduler's implementation asserts that it
        // is positive.
        m_scheduler.stopAndRestart(m_docsetId, m_forceRun, m_restartDelay);
    }
}
