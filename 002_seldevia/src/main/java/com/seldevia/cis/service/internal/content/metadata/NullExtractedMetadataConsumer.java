/*
 * Implements the extracted-metadata callback as a no-op, so a pipeline can be given a consumer
 * that drops whatever metadata a content analysis task extracts.
 */
package com.seldevia.cis.service.internal.content.metadata;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

import java.nio.CharBuffer;
import java.util.Collection;

public class NullExtractedMetadataConsumer implements ExtractedMetadataConsumer {

    /**
     * Though the signature allows ContentException, the empty body never throws and ignores every
     * argument.
     */
    public void consumeExtractedMetadata(DocHandle document,
                                         Collection<ExtractedMetadata> extractedMetadata,
                                         SchedulingProperties schedulingProperties,
                                         CharBuffer contentText) throws ContentException {
        
    }

}
