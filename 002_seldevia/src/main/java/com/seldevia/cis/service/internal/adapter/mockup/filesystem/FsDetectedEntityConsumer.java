/*
 * Entity consumer for the filesystem mockup adapter that prints each detected entity to standard
 * output, one line per entity, and ignores the handle, properties and extracted text.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.entity.DetectedEntityConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.entity.Entity;

import java.nio.CharBuffer;
import java.util.Collection;

class FsDetectedEntityConsumer implements DetectedEntityConsumer
{
	@Override
	public void consumeDetectedEntities(DocHandle docHandle, Collection<Entity> detectedEntities, SchedulingProperties props, CharBuffer extractedText)
	{
		// An empty collection prints nothing.
		for (Entity entity : detectedEntities)
		{
			// TODO: real implementation
			System.out.println("FsDetectedEntityConsumer.consumeDetectedEntities entity=" + entity);
		}
	}
}
