/*
 * Checks the queue path of processing: the CI manager queues one document, and the server's queue
 * processing picks it up and classifies it. The fixture is built with queue delay and queue
 * interval both set to 1, and the places docset is created before anything is queued.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.ICiManager;
import com.seldevia.cis.service.internal.config.ServerProperty;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * A document queued for automatic processing (the CI module's queue) is classified by the
 * server's queue processing, its assignments written and its queue item removed.
 */
public class QueueProcessingTest
{
    private DfcServerFixture m_fixture;

    @After
    public void stopServer()
    {
        if (m_fixture != null)
        {
            m_fixture.stop();
        }
    }

    @Test
    public void queuedDocumentIsProcessed() throws Exception
    {
        m_fixture = new DfcServerFixture(ServerProperty.SCHEDULING_QUEUE_DELAY.getName(), "1",
            ServerProperty.SCHEDULING_QUEUE_INTERVAL.getName(), "1").enable();
        m_fixture.createPlacesDocset();

        ICiManager ciManager = m_fixture.ciManager();
        try
        {
            // The manager is released in finally, so it is freed even if queueing throws.
            ciManager.getDocProcessor().queue(m_fixture.m_asia, "dmadmin", false);
        }
        finally
        {
            ciManager.release();
        }
        // Finds the document's items under the cisautpr queue name. Exactly one is expected right
        // after queueing, and the same query must become empty once processing has removed the
        // item.
        String queued = "select r_object_id from dmi_queue_item where name='cisautpr' and item_id='" + m_fixture.m_asia.getId() + "'";
        assertEquals(1, m_fixture.query(queued).size());

        assertTrue(m_fixture.awaitEmpty(queued));
        assertEquals(Arrays.asList("Asia"), m_fixture.categories(m_fixture.m_asia));
        assertEquals(Arrays.asList("Asia"), m_fixture.values(m_fixture.m_asia, "keywords"));
        // The europe document was never queued, so it stays without categories.
        assertTrue(m_fixture.categories(m_fixture.m_europe).isEmpty());
    }
}
