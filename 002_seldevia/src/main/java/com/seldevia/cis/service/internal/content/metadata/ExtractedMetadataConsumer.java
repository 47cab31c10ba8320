package com.seldevia.cis.service.internal.content.metadata;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

import java.nio.CharBuffer;
import java.util.Collection;

/**
 * A callback interface to receive metadata automatically extracted by the content analysis tasks. 
 *
 */
public interface ExtractedMetadataConsumer {
    /**
     * To be called to consume the metadata extracted from a content. 
     *  
     * @param document the processed document
     * @param extractedMetadata a collection of metadata values extracted by the content analysis tasks. 
     * A collection of size 0 is valid.
     * @param schedulingProperties the scheduling properties of this task 
     * @param contentText the extracted text of this content analysis task (generally not needed)
     */
	public void consumeExtractedMetadata(DocHandle document, 
                                         Collection<ExtractedMetadata> extractedMetadata,
                                         SchedulingProperties schedulingProperties,
                                         CharBuffer contentText) throws ContentException;

}
