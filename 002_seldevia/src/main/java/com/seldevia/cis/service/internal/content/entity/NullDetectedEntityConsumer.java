/*
 * Implements the detected-entity callback as a no-op, for callers that must supply a consumer but
 * have no use for the entities found in a document.
 */
package com.seldevia.cis.service.internal.content.entity;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.entity.Entity;

import java.nio.CharBuffer;
import java.util.Collection;

/**
 * Null implementation of the detected entity consumer interface.
 *
 */
public class NullDetectedEntityConsumer implements DetectedEntityConsumer {
    /**
     * Ignores every argument, null or empty included, and never throws.
     */
    public void consumeDetectedEntities(DocHandle docHandle, Collection<Entity> detectedEntities,
                                        SchedulingProperties schedulingProperties, CharBuffer contentText) {
        
    }
}
