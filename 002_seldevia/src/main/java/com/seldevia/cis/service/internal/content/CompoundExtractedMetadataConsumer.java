/*
 * Fans one extracted-metadata call out to two consumers, giving both the same document handle,
 * metadata collection, scheduling properties and text buffer.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.metadata.ExtractedMetadataConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

import java.nio.CharBuffer;
import java.util.Collection;

/**
 * Consumer that redirects calls to other consumers.
 */
class CompoundExtractedMetadataConsumer implements ExtractedMetadataConsumer
{
	CompoundExtractedMetadataConsumer (ExtractedMetadataConsumer main, ExtractedMetadataConsumer secondary)
	{
		m_main = main;
		m_secondary = secondary;
	}
	
	public void consumeExtractedMetadata (DocHandle docHandle, Collection<ExtractedMetadata> extractedMetadata, SchedulingProperties schedulingProperties, CharBuffer extractedText) throws ContentException
	{
		// Order matters: the secondary sees the call only after the main one returns normally, and
		// an exception from the main one skips it.
		m_main.consumeExtractedMetadata (docHandle, extractedMetadata, schedulingProperties, extractedText);
		m_secondary.consumeExtractedMetadata (docHandle, extractedMetadata, schedulingProperties, extractedText);
	}
	
	
	/**
	 * Both references are fixed at construction and not checked, so a null one surfaces as a
	 * NullPointerException on the first call.
	 */
	private final ExtractedMetadataConsumer m_main;
	private final ExtractedMetadataConsumer m_secondary;
}
