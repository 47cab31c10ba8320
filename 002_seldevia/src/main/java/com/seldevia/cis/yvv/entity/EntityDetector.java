package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.yvv.analysis.DocInfo;

import java.nio.CharBuffer;

/**
 * This interface represents a component that can detect entities.
 *
 */
public interface EntityDetector
{
    /**
     * Detects the entities mentioned in some text.
     * @param docInfo relevant information about the document, its metadata and supplied contextual
     *                information.
     * @param detectionPlan the entity detection plan to use for this run. Each plan specifies the
     * heuristics and/or specialized tools to employ for a subset of entities.
     * @param buf the character buffer with the document text on which all detected entities
     * constitute the detection result.
     * @return the result of the detection encapsulated as an instance of a class implementing
     * {@link EntityDetectionResult}, a non-null value, but not necessarily all detection attempts
     * succeeding.
     * @throws InterruptedException when type detection was interrupted by the client thread i.e.
     * by calling the java method {@link Thread#interrupt()}.
     */
    EntityDetectionResult detectEntities(DocInfo docInfo,
                                         EntityDetectionPlan detectionPlan,
                                         CharBuffer buf) throws InterruptedException;
}
