/*
 * Checks that DfcAttributeAssignmentConsumer can write a "title" assignment built from a long list
 * of person entities onto a real repository document. A test document is created through
 * UtilDfcReloaded, and a DfcContentSessionFactory is initialized and handed to the consumer. A
 * DfcDocHandle is refreshed in a session from that factory, and the title is read back from the
 * repository after assignAttributes. The session is released before the factory is deinitialized,
 * and the docbase is cleaned at the end.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Test cases for the attribute assignment consumer.
 * @see com.seldevia.cis.service.internal.adapter.dfc.DfcAttributeAssignmentConsumer
 */
public class TestDfcAttributeAssignmentConsumer extends ServiceTestCase
{
    public void testLongAssignment() throws Exception
    {
		// Create document
		//------------------------------
		final UtilDfcReloaded reloaded= new UtilDfcReloaded();
		// The temporary file only supplies content for createTestDocument. deleteOnExit removes
		// the local file when the JVM exits, while the repository object is removed by
		// cleanDocbase.
		final File document= File.createTempFile(getClass().getSimpleName(), "null");
		document.deleteOnExit();
		final IDfId id = reloaded.createTestDocument(document);

		// The consumer is built on this factory, and initialize is called below, before any
		// session is created from it.
		DfcContentSessionFactory factory= new DfcContentSessionFactory(new CISProperties());
		DfcAttributeAssignmentConsumer consumer= new DfcAttributeAssignmentConsumer(factory);

		// Prepare the environment
		//------------------------------
    	factory.initialize();

        // Long assignment with a lot of values concatenated.
		final String[] longNames =
		{
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"very",
			"long",
			"name"};
		// Each name becomes its own entity of type BUILTIN_PERSON with a one-element name list and
		// the value 1. Array order is kept in the assignment list, so "long" and "name" are its
		// last two values.
		final Entity[] entities= new Entity[longNames.length];
		for(int i=0; i<entities.length; i++)
		{
			entities[i]= new EntityImpl(EntityType.BUILTIN_PERSON, Collections.singletonList(longNames[i]), 1, Collections.<AnalysisResultPosition> emptyList());
		}
		final AttributeAssignment assignment= new AttributeAssignment("title", Arrays.asList(entities));
		final Collection<AttributeAssignment> assignments= Collections.singleton(assignment);

		final DfcContentSession dfcSession = factory.createSession();
		final IDfSession session = dfcSession.getIDfSession();
		try
		{
			final DfcContentId contentId= new DfcContentId(id);
			// The handle is built with "title" and NO_ANALYSIS, and refresh is called with the
			// live session before the consumer uses the handle.
			DocHandle handle= new DfcDocHandle(contentId, "title", DocsetConfiguration.NO_ANALYSIS, null);
			handle.refresh(dfcSession, null);

			consumer.assignAttributes(handle, assignments);

			// The object is fetched again through the same session, so the title read here is the
			// value stored after assignAttributes.
			IDfSysObject object = (IDfSysObject) session.getObject(id);
			String title= object.getTitle();

			// The list ends with "long" and "name", yet the check requires the stored title to end
			// with "very". It therefore passes only if those last two values are not at the end of
			// what was stored. Java assert statements are evaluated only when assertions are
			// enabled.
			assert title.endsWith("very");

		} finally
		{
			// The session is released before the factory that created it is deinitialized.
			// cleanDocbase below sits after the finally block, so it runs only when the test body
			// completes without throwing.
			dfcSession.release();

			// Release and close the docbase and session
			//------------------------------
	    	factory.deInitialize();
		}

		// Clean up
		//------------------------------
		reloaded.cleanDocbase();
	}
}
