/*
 * Metadata consumer for the filesystem mockup adapter that writes each extracted metadata item to
 * standard output and ignores the handle, properties and text; although it declares
 * ContentException, nothing in the body throws it.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.metadata.ExtractedMetadataConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;

import java.nio.CharBuffer;
import java.util.Collection;

class FsExtractedMetadataConsumer implements ExtractedMetadataConsumer
{
	@Override
	public void consumeExtractedMetadata(DocHandle docHandle, Collection<ExtractedMetadata> extractedMetadata,
			SchedulingProperties schedulingProperties, CharBuffer extractedText) throws ContentException
	{
		// One line per item, in collection order; an empty collection gives no output.
		for (ExtractedMetadata metadata : extractedMetadata)
		{
			// TODO: real implementation
			System.out.println("FsExtractedMetadataConsumer.consumeExtractedMetadata metadata=" + metadata);
		}
	}
}
