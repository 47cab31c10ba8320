package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.yvv.analysis.AnalysisResult;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;

import java.util.List;

/**
 * Represents an entity detected in a block of text.
 *
 */
public interface Entity extends AnalysisResult
{
    /**
     * Gets the type of this entity.
     * @return an entity type.
     */
    EntityType getType();

    /**
     * Gets the path which uniquely identifies the entity instance in its type.
     * @return this instance is an immutable list of strings.
     */
    List<String> getPath();

    /**
     * The number of times this entity was mentioned in the text which was analyzed.
     * @return a number greater than or equal to one.
     */
    int getOccurrenceCount();

    /**
     * The locations of occurrences of this entity in the text which was analyzed.
     * @return this instance is an read-only list of entity sample occurrence positions.
     */
    List<AnalysisResultPosition> getPositions();

    /**
     * The confidence in this entity.
     * @return a number between 0 and 100 where 0 stands for guess work whilst 100 is the indication
     * for most confident.
     */
    int getConfidence();
}
