package com.seldevia.cis.service.internal.scheduling;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs timer tasks after a delay on a daemon timer thread. Once cancelled,
 * further scheduling requests are ignored.
 */
class TimeQueue {

    /**
     * Daemon thread, so pending tasks do not keep the JVM alive.
     */
    private final Timer m_timer = new Timer("TimeQueue_timer", true);
    /**
     * Read and written only inside synchronized methods.
     */
    private boolean m_cancelled = false;

    /**
     * Schedules the specified timer task for execution just after the
     * specified time has passed.
     *
     * <p>If successfully scheduled, the task will be executed by the
     * timer thread at or soon after the scheduled time, within the other
     * constraints imposed on the {@link Timer} class.
     *
     * <p>If this queue was cancelled, this method has no effect.
     *
     * @param timerTask A timer task
     * @param delayMillis Delay in milliseconds to execute the task after.
     */
    synchronized void schedule(TimerTask timerTask, long delayMillis) {
        // Timer.schedule throws IllegalStateException after the timer is cancelled; the flag turns
        // that into a no-op. The check and the call share one lock, so cancel cannot run between
        // them.
        if (!m_cancelled) {
            m_timer.schedule(timerTask, delayMillis);
        }
    }

    /**
     * Terminates this queue, discarding all of its scheduled tasks.
     * Schedule method will be no effect after cancelling.
     *
     * <p>Terminating the queue discards scheduled tasks. A scheduled
     * task will not execute.
     */
    synchronized void cancel() {
        // Set before cancelling the timer; both happen under the lock, so no schedule call can run
        // in between.
        m_cancelled = true;
        m_timer.cancel();
    }


}
