package com.seldevia.cis.service.internal.scheduling;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;

import java.util.Date;

/**
 * This interface is used by state machines to retrieve/update content attributes related to
 * the scheduling of a docset.
 */

public interface SchedulingProperties {

    /**
     * Returns the configured execution mode.
     * @return the configured execution mode
     */

    ExecutionMode getExecutionMode();

    /**
     * Returns the time that must elapse (in milliseconds) between the start of two executions.
     * @return the run interval in milliseconds
     */

    long getRunIntervalMillis();

    /**
     * Returns the time that must elapse (in milliseconds) before the next execution.
     * @return the delay in milliseconds
     */

    long getMillisBeforeNextRun();

    /**
     * Are the scheduling parameters currently valid?
     */

    boolean isSchedulable();

    /**
     * Records the start of an execution.
     * @param now the time of the state update
     * @param session the session in which scheduling properties are updated
     * @param executionId the generation linked to the started execution
     * @throws ContentException if the content cannot be updated
     */

    void setExecutionStarting(Date now, ContentSession session, int executionId)
                                            throws ContentException;

    /**
     * Updates the cached execution state once an execution has finished.
     *
     * @param now the time at which the execution was finished
     * @param executionId the id of the finished execution
     * @param success indicates whether the execution was performed successfully or not
     * @param documentCount the last execution's documents count
     * @param bulk indicates whether the execution has been initiated for a bulk import or not
     */
    void setExecutionTerminatedInternalState(Date now, int executionId,
                                                    boolean success,
                                                    int documentCount, boolean bulk);

    /**
     * Updates the scheduling properties on content objects once an execution has finished.
     *
     * @param session the session in which scheduling properties are updated
     * @param executionId the generation linked to the finished execution
     * @throws ContentException if the content cannot be updated
     */
    void setExecutionTerminatedExternalState(ContentSession session, int executionId)
                                                    throws ContentException;

    /**
     * Returns the name of the user owning the run.
     * @return the run owner
     * @throws ContentException if a content error occurs
     */

    String getRunOwner() throws ContentException;

    /**
     * Returns the ID of the scheduled docset.
     * @throws ContentException if a content error occurs
     */

    ContentId getId() throws ContentException;
}
