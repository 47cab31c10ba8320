package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.yvv.status.ResultStatus;

import java.util.Collection;

/**
 * Represents the result of type detection.
 *
 */
public interface EntityDetectionResult extends ResultStatus
{
    /**
     * Gets the detected entities in the text.
     * @return a read-only collection of entities.
     */
    Collection<Entity> getDetectedEntities();

    /**
     * Gets statistics about type detection in this text.
     * @return a non-null value.
     */
    EntityDetectionStatistics getStats();
}
