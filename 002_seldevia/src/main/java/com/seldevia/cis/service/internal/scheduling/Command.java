package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.shared.log.Logger;

/**
 * Represents a logical command. The job of a command class is to take in parameters a state machine.
 */
abstract class Command implements Runnable {
    final StateMachine m_stateMachine;
    final ContentFactory m_contentFactory;
    final int m_generation;
    /**
     * This method does the actual work of this command instance.
     */
    abstract void doRun();

    /**
     * The generation is fixed per instance; DocsetStateMachine hands each command it creates the
     * next value of its own counter.
     */
    Command(StateMachine stateMachine, ContentFactory contentFactory, int generation) {
        m_stateMachine = stateMachine;
        m_contentFactory = contentFactory;
        m_generation = generation;
    }

    /**
     * Runs doRun() and logs anything it throws, so that the calling thread does not
     * die because of that exception. This will likely leave the state machine in an
     * undefined state though.
     */
    @Override
    public final void run() {
        // Catches Throwable, not only Exception, so anything doRun throws is logged here instead
        // of reaching the executor's thread.
        try {
            doRun();
        }
        catch (Throwable t) {
            Logger.logError(this, "Uncaught exception in command.", t);
        }
    }
}
