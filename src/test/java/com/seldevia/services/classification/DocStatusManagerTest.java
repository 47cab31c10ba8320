/*
 * Creates two documents in the test repository, marks both up to date for the Default document set
 * in production mode through the StatusKeeper of a ContentUpdater, then clears one through an
 * IDocStatusManager module. It checks that only the cleared document stops being up to date.
 * AnnotationTestRepository.useFreshRepository runs once before all tests, and the finally block
 * deinitializes the updater and releases the session whether or not the assertions pass.
 */
package com.seldevia.services.classification;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.cis.annotation.AnnotationTestRepository;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module IDocStatusManager clears the status of a document in dm_docstatus, so that the status
 * keeper of the server no longer sees it as up to date and processes it again on the next run.
 */
public class DocStatusManagerTest
{
    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        AnnotationTestRepository.useFreshRepository();
    }

    @Test
    public void clearedDocumentIsNoLongerUpToDate() throws Exception
    {
        IDfSessionManager sessionManager = CiTestRepository.newSessionManager();
        IDfSession session = sessionManager.getSession(CiTestRepository.DOCBASE);
        ContentUpdater updater = AnnotationTestRepository.newContentUpdater();
        try
        {
            String document = AnnotationTestRepository.newDocument(session, "report").getObjectId().getId();
            String other = AnnotationTestRepository.newDocument(session, "other").getObjectId().getId();
            String docset = session.getObjectByPath("/System/Applications/CI/DocumentSets/Default")
                .getObjectId().getId();
            // The same instant is given as both times to setUpToDate and then checked by
            // isUpToDate, so the clear is the only thing that changes between the two checks.
            long lastModified = 1000000000000L;
            StatusKeeper keeper = updater.getStatusKeeper();
            keeper.setUpToDate(document, docset, lastModified, lastModified, ExecutionMode.PRODUCTION);
            // The second document is the control: it stays up to date only if clearing touches
            // just the id it is given.
            keeper.setUpToDate(other, docset, lastModified, lastModified, ExecutionMode.PRODUCTION);
            assertTrue(keeper.isUpToDate(document, docset, lastModified, ExecutionMode.PRODUCTION));

            // The module is made by name through the local client with the same session manager,
            // so it works on the repository the keeper reads.
            IDocStatusManager manager = (IDocStatusManager) DfClient.getLocalClient().newModule(
                CiTestRepository.DOCBASE, IDocStatusManager.class.getName(), sessionManager);
            manager.clearDocumentStatus(new DfId(document));

            assertFalse(keeper.isUpToDate(document, docset, lastModified, ExecutionMode.PRODUCTION));
            assertTrue(keeper.isUpToDate(other, docset, lastModified, ExecutionMode.PRODUCTION));
        }
        finally
        {
            updater.deInitialize();
            // The session came from this session manager, so it is handed back to the same one.
            sessionManager.release(session);
        }
    }
}
