/*
 * Fixed scheduling properties for queue processing: the execution mode is always PRODUCTION and
 * the run owner is always the QUEUE_PROCESSING_RUN_OWNER string. Every other method asserts it is
 * never called; with assertions off, the getters return 0, false or null and the setters change
 * nothing.
 */
package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;

import java.util.Date;

public class QueueProcessingSchedulingProperties implements SchedulingProperties
{
    /**
     * Constant owner name reported by getRunOwner regardless of session or state.
     */
    public static final String QUEUE_PROCESSING_RUN_OWNER = "QueueProcessing";

    public ExecutionMode getExecutionMode() {
        return ExecutionMode.PRODUCTION;
    }

    public long getRunIntervalMillis() {
        // Queue processing takes no interval from here; QueueProcessingStateMachine receives its
        // interval as a constructor argument.
        assert false : "Unexpected call";
        return 0;
    }

    public long getMillisBeforeNextRun() {
        assert false : "Unexpected call";
        return 0;
    }

    public boolean isSchedulable() {
        assert false : "Unexpected call";
        return false;
    }

    public void setExecutionStarting(Date startDate, ContentSession session, int generation)
            throws ContentException {
        assert false : "Unexpected call";
    }

    public void setExecutionTerminatedInternalState(Date endTime, int processedDocs,
                                                    boolean executionError, int successWithErrors,
                                                    boolean unexpectedError) {
        assert false : "Unexpected call";
    }

    public void setExecutionTerminatedExternalState(ContentSession session, int generation)
            throws ContentException {
        assert false : "Unexpected call";
    }

    public String getRunOwner() throws ContentException {
        return QUEUE_PROCESSING_RUN_OWNER;
    }

    public ContentId getId() throws ContentException {
        assert false : "Unexpected call";
        return null;
    }
}
