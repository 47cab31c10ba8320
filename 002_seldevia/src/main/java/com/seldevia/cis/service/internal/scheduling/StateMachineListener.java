package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentId;

/**
 * Client callbacks invoked by {@link StateMachine} objects.
 */

public interface StateMachineListener {

    /** Reports a state change of a state machine.
     * @param docsetId the ID of the docset
     * @param stateMachine the state machine that changed its state
     * @param newState the new state of the state machine
     */

    void stateMachineChangedState(ContentId docsetId, StateMachine stateMachine, String newState);

    /**
     * This method is called once a state machine has stopped.
     * @param docsetId the ID of the docset
     * @param stateMachine the stopped state machine
     */

    void stateMachineStopped(ContentId docsetId, StateMachine stateMachine);

    /**
     * Stops a potentially flawed state machine and recreates a fresh new state machine.
     * @param docsetId the ID of the docset associated with the state machine
     * @param forceRun indicates whether the docset must be forcibly run once the state
     * machine is recreated
     * @param restartDelay the time that must elapse before the state machine is recreated
     */

    void stopAndRestart(ContentId docsetId, boolean forceRun, long restartDelay);
}
