package com.seldevia.cis.service.internal.adapter.dfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocsetInfo;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.fc.common.IDfId;

import org.junit.After;
import org.junit.Test;

/**
 * The docset and taxonomy commands after a run, sent as the CI module sends them: docset info,
 * clearing a document, a docset and (no longer supported) a taxonomy, deleting a taxonomy's
 * snapshots, stopping a docset's scheduling.
 */
public class DocsetCommandsTest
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
    public void commandsOnDocsetsAndTaxonomies() throws Exception
    {
        m_fixture = new DfcServerFixture().enable();
        IDocsetRun run = m_fixture.runDocset(m_fixture.createPlacesDocset());
        IDfId docset = run.getDocsetId();
        IDfId taxonomy = m_fixture.session().getObjectByQualification("dm_taxonomy where object_name='Places'").getObjectId();
        String snapshot = DfcServerFixture.ADMIN_PATH + "/TaxonomySnapshots/taxonomy_" + taxonomy.getId() + "_PRODUCTION.xml";
        assertNotNull("snapshot of SynchronizeTaxonomy", m_fixture.session().getObjectByPath(snapshot));

        ICiManager ciManager = m_fixture.ciManager();
        try
        {
            IDocsetInfo info = ciManager.getDocProcessor().getDocsetInfo(docset);
            assertEquals("Docs", info.getName());
            assertTrue(info.isClassicAssignmentEnabled());
            // the module's default docset is the one the server leaves out of scheduling
            assertNotNull(m_fixture.session().getObjectByPath(DfcServerFixture.ADMIN_PATH + "/DocumentSets/"
                + ServerProperty.DEFAULT_DOCSET_NAME.getValue(m_fixture.m_properties)));

            // a cleared document is analysed again by the next run, the others are not (the server
            // acknowledges a command before it runs it)
            send(CommandFactory.createClearAssignmentsDocumentCommand(m_fixture.m_europe.getId(), CommandExecutionMode.PRODUCTION));
            m_fixture.awaitEmpty("select st_object_id from dm_dbo.dm_docstatus where st_object_id='" + m_fixture.m_europe.getId() + "'");
            assertEquals(1, m_fixture.runDocset(run).getProcessedCount());

            ciManager.getDocProcessor().clearAssignmentsByDocset(docset, "%", "active", true);
            assertTrue(m_fixture.query("select r_object_id from dm_category_assign").isEmpty());
            assertTrue(m_fixture.values(m_fixture.m_asia, "keywords").isEmpty());
            assertTrue(m_fixture.awaitEmpty("select st_object_id from dm_dbo.dm_docstatus"));

            // the table status keeper does not clear by taxonomy: reported, and the server goes on
            send(CommandFactory.createClearAssignmentsTaxonomyCommand(taxonomy.getId(), true, CommandExecutionMode.PRODUCTION));
            assertEquals("Docs", ciManager.getDocProcessor().getDocsetInfo(docset).getName());

            send(CommandFactory.createDeleteTaxonomyCommand(taxonomy.getId()));
            assertTrue(m_fixture.awaitEmpty("select r_object_id from dm_document where folder('"
                + DfcServerFixture.ADMIN_PATH + "/TaxonomySnapshots')"));

            assertTrue(ciManager.getDocProcessor().stopSchedulingDocset(docset, 5000));
        }
        finally
        {
            ciManager.release();
        }
    }

    private void send(Command command) throws Exception
    {
        CISClientManager client = new CISClientManager("localhost", m_fixture.m_port);
        try
        {
            client.sendCommand(command);
        }
        finally
        {
            client.release();
        }
    }
}
