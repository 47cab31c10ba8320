/*
 * Fans one detected-entities call out to two consumers, passing the same document handle, entity
 * collection, scheduling properties and text buffer to each.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.entity.DetectedEntityConsumer;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.yvv.entity.Entity;

import java.nio.CharBuffer;
import java.util.Collection;

/**
 * Consumer that redirects calls to other consumers.
 */
class CompoundDetectedEntityConsumer implements DetectedEntityConsumer
{
	CompoundDetectedEntityConsumer (DetectedEntityConsumer main, DetectedEntityConsumer secondary)
	{
		m_main = main;
		m_secondary = secondary;
	}
	
	/**
	 * The main consumer always runs first; if it throws ContentException the secondary is never
	 * called, so the pair does not act all-or-nothing.
	 */
	public void consumeDetectedEntities (DocHandle docHandle, Collection<Entity> detectedEntities, SchedulingProperties schedulingProperties, CharBuffer extractedText) throws ContentException
	{
		m_main.consumeDetectedEntities (docHandle, detectedEntities, schedulingProperties, extractedText);
		m_secondary.consumeDetectedEntities (docHandle, detectedEntities, schedulingProperties, extractedText);
	}
	
	private final DetectedEntityConsumer m_main;
	private final DetectedEntityConsumer m_secondary;
}
