/*
 * Tests ICiManager against a test repository: setUp opens a session manager, a session and a
 * manager for each test, and tearDown releases them. Each test enables CI on the docbase, imports
 * a geography taxonomy from geo.tef.xml, creates a document and drives the IDocProcessor. The
 * results are read back through two helpers: status gives the assign status of the
 * dm_category_assign object linking a category and the document, or null when no such object
 * exists, and keywords gives the document's repeating keywords attribute. The first test covers
 * manual assign, confirm and remove, then an automatic assignment and clearing by docset and by
 * category; the second turns on the manual workflow so that an assignment waits as pending until
 * rejected.
 */
package com.seldevia.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.imp.TefFactory;
import com.seldevia.ci.imp.TefImporter;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.IDfId;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The CI module as the repository loads it (newModule): enabling a repository, a docset run, and
 * assignments of a document to categories through the document processor.
 */
public class CiManagerTest
{
    private IDfSessionManager m_sessionMgr;
    private IDfSession m_session;
    /**
     * Renewed for each test; tests may replace it, and tearDown releases whichever one is current.
     */
    private ICiManager m_ciManager;

    @Before
    public void setUp() throws Exception
    {
        CiTestRepository.useFreshRepository(false);
        m_sessionMgr = CiTestRepository.newSessionManager();
        m_session = m_sessionMgr.getSession(CiTestRepository.DOCBASE);
        m_ciManager = CiTestRepository.newCiManager(m_sessionMgr);
    }

    @After
    public void tearDown()
    {
        // The manager is released before the session goes back to its session manager.
        m_ciManager.release();
        m_sessionMgr.release(m_session);
    }

    @Test
    public void runsADocsetAndAssignsConfirmsRemovesAndClears() throws Exception
    {
        // CI starts off, and enableDocbase switches it on.
        assertFalse(m_ciManager.isCiEnabled());
        m_ciManager.enableDocbase("/Categories", "/System/Applications/CI", "localhost", "localhost");
        assertTrue(m_ciManager.isCiEnabled());
        // The import follows enableDocbase and creates the Europe and Asia categories looked up by
        // path below.
        importGeography(m_ciManager);
        IDfId oEurope = m_session.getObjectByPath("/Categories/Geography/Europe").getObjectId();
        IDfId oAsia = m_session.getObjectByPath("/Categories/Geography/Asia").getObjectId();
        IDfId oDocument = newDocument();
        IDocProcessor oProcessor = m_ciManager.getDocProcessor();

        IDocset oDocset = (IDocset) m_session.getObjectByPath("/System/Applications/CI/DocumentSets/Default");
        IDocsetRun oRun = oProcessor.createProductionRun("nightly", oDocset.getObjectId(), CiTestRepository.USER,
            false, false, false);
        assertEquals("production", oRun.getRunType());
        // The docset is fetched again so that its lastRunId reflects the run just created.
        assertEquals(oRun.getObjectId(), ((IDocset) m_session.getObject(oDocset.getObjectId())).getLastRunId());

        oProcessor.manualAssign(oDocument, oEurope, CiTestRepository.USER);
        assertEquals("assigned_manual", status(oEurope, oDocument));
        // A manual assignment adds the category name to the document's keywords.
        assertEquals(List.of("Europe"), keywords(oDocument));
        oProcessor.manualConfirm(oDocument, oEurope, CiTestRepository.USER);
        assertEquals("assigned_final", status(oEurope, oDocument));
        oProcessor.manualRemoveAssignment(oDocument, oEurope, CiTestRepository.USER);
        // The removed assignment keeps its object with a removed status, but its keyword is gone.
        assertEquals("removed_manual", status(oEurope, oDocument));
        assertEquals(List.of(), keywords(oDocument));

        oProcessor.autoAssign(oDocument, oAsia, CiTestRepository.USER, "active", oRun.getObjectId(), 80, true);
        assertEquals("assigned_auto", status(oAsia, oDocument));
        // numAssigns comes back as a string; only the Asia assignment is counted, and its object
        // is deleted, so status gives null.
        assertEquals("1", oProcessor.clearAssignmentsByDocset(oDocset.getObjectId(), "", "active", false)
            .get("numAssigns"));
        assertNull(status(oAsia, oDocument));
        assertEquals(List.of(), keywords(oDocument));
        // Clearing by category also deletes the Europe object left in the removed_manual state.
        assertEquals("1", oProcessor.clearAssignmentsByCategory(oEurope, "", "active", false, false)
            .get("numAssigns"));
        assertNull(status(oEurope, oDocument));
    }

    @Test
    public void rejectedPendingAssignmentIsRolledBack() throws Exception
    {
        m_ciManager.enableDocbase("/Categories", "/System/Applications/CI", "localhost", "localhost");
        ICiConfig oConfig = DocbaseUtil.findConfig(m_session);
        oConfig.setManualWorkflow(true);
        oConfig.save();
        // The manager is rebuilt after the saved config change, so the new one starts with the
        // manual workflow on.
        m_ciManager.release();
        m_ciManager = CiTestRepository.newCiManager(m_sessionMgr);
        importGeography(m_ciManager);
        IDfId oEurope = m_session.getObjectByPath("/Categories/Geography/Europe").getObjectId();
        IDfId oDocument = newDocument();
        IDocProcessor oProcessor = m_ciManager.getDocProcessor();

        oProcessor.manualAssign(oDocument, oEurope, CiTestRepository.USER);
        assertEquals("pending_assign", status(oEurope, oDocument));
        // While an assignment is pending, the document's keywords stay unchanged.
        assertEquals(List.of(), keywords(oDocument));
        // asking to remove an assignment that is not made yet means nothing: no change
        oProcessor.manualRemoveAssignment(oDocument, oEurope, CiTestRepository.USER, false);
        assertEquals("pending_assign", status(oEurope, oDocument));
        // rejected: back to no assignment at all
        oProcessor.manualReject(oDocument, oEurope, CiTestRepository.USER);
        // Rejecting a pending assignment deletes its object instead of leaving a status behind.
        assertNull(status(oEurope, oDocument));
        assertEquals(List.of(), keywords(oDocument));
    }

    private void importGeography(ICiManager oCiManager) throws Exception
    {
        TefImporter oImporter = TefFactory.createImporter(CiTestRepository.resource("geo.tef.xml"), true,
            oCiManager.getConfigurationMgr(), oCiManager.getTaxonomyMgr());
        oImporter.open();
        // The category class is imported before the taxonomy, both between open and close.
        oImporter.addClass("/tef/class");
        oImporter.addTaxonomy("/tef/taxonomy", true);
        oImporter.close();
    }

    private IDfId newDocument() throws Exception
    {
        IDfSysObject oDocument = (IDfSysObject) m_session.newObject("dm_document");
        oDocument.setObjectName("travel report");
        // Linking the document under the category root folder makes it a document the processor
        // can assign.
        oDocument.link("/Categories");
        oDocument.save();
        return oDocument.getObjectId();
    }

    private String status(IDfId oCategory, IDfId oDocument) throws Exception
    {
        // Returns null when no assignment object links the two, which lets the tests tell a
        // deleted assignment from a removed status.
        ICategoryAssign oAssignment = (ICategoryAssign) m_session.getObjectByQualification(
            "dm_category_assign where parent_id = '" + oCategory.getId() + "' and child_id = '" + oDocument.getId() + "'");
        return oAssignment == null ? null : oAssignment.getAssignStatus();
    }

    private List<String> keywords(IDfId oDocument) throws Exception
    {
        IDfSysObject oObject = (IDfSysObject) m_session.getObject(oDocument);
        List<String> oKeywords = new ArrayList<String>();
        // Each value of the repeating attribute is read in order; with no values the list is
        // empty.
        for (int i = 0; i < oObject.getValueCount("keywords"); i++)
        {
            oKeywords.add(oObject.getRepeatingString("keywords", i));
        }
        return oKeywords;
    }
}
