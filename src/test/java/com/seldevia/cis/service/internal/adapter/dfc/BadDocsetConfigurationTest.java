/*
 * Starts a fixture server and creates two docsets: the working Places docset, and "Bad", whose
 * administration configuration file names the taxonomy "Nowhere". The test requests a run of Bad
 * through the doc processor and expects no docset info for it. It then runs the good docset and
 * checks three things: the good run completes, the bad run ends as failed, and the bad run wrote
 * no assignments. stopServer runs after every test, including failed ones.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocsetRun;

import org.junit.After;
import org.junit.Test;

/**
 * A docset whose configuration names a taxonomy that does not exist: the server reports it (the
 * run fails, the docset info is empty, the log says why), and goes on with the other docsets.
 */
public class BadDocsetConfigurationTest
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
    public void unknownTaxonomyIsReportedAndTheServerGoesOn() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun good = m_fixture.createPlacesDocset();
        IDocsetRun bad = m_fixture.createDocset("Bad", "select r_object_id from dm_document where folder('/Docs')");
        // The configuration file is stored under DocsetConfiguration with the docset's name plus
        // ".xml", which links it to the "Bad" docset.
        m_fixture.putAdminFile("DocsetConfiguration", "Bad.xml", "<docset-configuration version=\"1.1\"><docset>"
            + "<classification><analysis name=\"geo\"><repository-taxonomy>Nowhere</repository-taxonomy></analysis>"
            + "</classification></docset></docset-configuration>");

        ICiManager ciManager = m_fixture.ciManager();
        try
        {
            ciManager.getDocProcessor().updateRun(bad, "dmadmin", true, false, true, false);
            // With its taxonomy unknown, the docset is expected to yield no info at all rather
            // than partial info.
            assertNull(ciManager.getDocProcessor().getDocsetInfo(bad.getDocsetId()));
        }
        finally
        {
            ciManager.release();
        }

        // The good docset is run after the bad run was requested, which shows the server still
        // processes other docsets.
        assertEquals("completed", m_fixture.runDocset(good).getRunStatus());
        assertEquals("failed", m_fixture.waitForRun(bad.getObjectId()).getRunStatus());
        // No assignment row may carry the failed run's id.
        assertTrue(m_fixture.query("select r_object_id from dm_category_assign where run_id='" + bad.getObjectId() + "'").isEmpty());
    }
}
