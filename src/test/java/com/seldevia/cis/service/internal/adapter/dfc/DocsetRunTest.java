package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A docset of three text documents runs on the server: synchronized with "run now", then by its
 * schedule. Its documents get their category assignments (dm_category_assign objects and the
 * class's target attribute, with the category qualifiers applied), the run its status and
 * counts, and a document that did not change is not analysed again.
 */
public class DocsetRunTest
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
    public void docsetRunsWhenSynchronizedAndWhenScheduled() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun run = m_fixture.createPlacesDocset();
        IDfId europe = m_fixture.m_europe;
        IDfId asia = m_fixture.m_asia;
        IDfId ocean = m_fixture.m_ocean;

        run = m_fixture.runDocset(run);

        assertEquals("completed", run.getRunStatus());
        assertEquals(3, run.getProcessedCount());
        assertEquals(3, run.getProgress().getProcessedCount());
        assertEquals(Arrays.asList("Europe"), categories(europe));
        assertEquals(Arrays.asList("Asia"), categories(asia));
        assertEquals(Arrays.asList("Asia", "Ocean"), categories(ocean));
        assertEquals(Arrays.asList("Asia", "Ocean"), keywords(ocean));
        assertEquals(Arrays.asList("Europe"), keywords(europe));
        // Pacific, but the qualifier keeps Ocean from a document not named "ocean"
        Thread.sleep(1000); // modification dates count seconds
        IDfSysObject asiaDoc = (IDfSysObject) m_fixture.session().getObject(asia);
        m_fixture.setContent(asiaDoc, "Trade between Japan and China over the Pacific.", "crtext");

        // scheduled: from now on, every minute; only the changed document is analysed
        run.setStartTime(new DfTime(new Date(System.currentTimeMillis() + 500)));
        run.setRunInterval(1);
        run.setRunMode(1);
        run.save();
        ICiManager ciManager = m_fixture.ciManager();
        try
        {
            run = ciManager.getDocProcessor().updateRun(run, "dmadmin", false, false, true, false);
        }
        finally
        {
            ciManager.release();
        }
        run = m_fixture.waitForRun(run.getObjectId());

        assertEquals("completed", run.getRunStatus());
        assertEquals(1, run.getProcessedCount());
        assertEquals(Arrays.asList("Asia"), categories(asia));
        assertTrue("next start a minute later", run.getStartTime().getDate().getTime() > System.currentTimeMillis() + 30000);
    }

    @Test
    public void documentStatusesAreWrittenWhenTheServerStops() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun run = m_fixture.runDocset(m_fixture.createPlacesDocset());
        assertEquals(3, run.getProcessedCount());

        // the last document's status is still queued when the run completes
        DfcServerFixture fixture = m_fixture;
        m_fixture = null;
        fixture.stop();
        assertEquals(3, fixture.query("select st_object_id from dm_dbo.dm_docstatus").size());
    }

    private List<String> categories(IDfId document) throws Exception
    {
        return m_fixture.categories(document);
    }

    private List<String> keywords(IDfId document) throws Exception
    {
        return m_fixture.values(document, "keywords");
    }
}
