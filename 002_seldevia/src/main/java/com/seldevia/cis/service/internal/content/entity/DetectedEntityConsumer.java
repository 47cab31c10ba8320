package com.seldevia.cis.service.internal.content.entity;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.entity.Entity;

import java.nio.CharBuffer;
import java.util.Collection;

/** 
 * A callback interface to receive detected entity from the content analysis tasks. 
 *
 */
public interface DetectedEntityConsumer {
    /** 
     * To be called to consume the entity detected in a content. 
     * 
     * @param document the processed document
     * @param detectedEntities a collection of entity instances detected by the content analysis tasks. 
     * A collection of size 0 is valid.
     * @param schedulingProperties the scheduling properties of this task
     * @param contentText the extracted text of this content analysis task (generally not needed)
     */
    public void consumeDetectedEntities(DocHandle document, Collection<Entity> detectedEntities,
                                        SchedulingProperties schedulingProperties,
                                        CharBuffer contentText) throws ContentException;
}
