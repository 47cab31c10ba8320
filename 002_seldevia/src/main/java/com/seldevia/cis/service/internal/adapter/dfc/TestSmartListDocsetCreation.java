/*
 * Creates a docset over a custom document type, plus a scheduled production run for it. The test
 * cleans the docbase, opens a session and creates the custom type. createDocset then saves a
 * docset whose source query targets that type. createDocsetRun loads a CI manager module for the
 * session's docbase to create, schedule and register the run. The finally block cleans the docbase
 * again before it releases the session.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfTime;

import java.io.IOException;

public class TestSmartListDocsetCreation extends ServiceTestCase
{

    /**
     * Creates, schedules and saves a docset run for the given docset.
     *
     * @param sRunType the run type to set on the docset run
     */
    private static void createDocsetRun(IDfSession oSession, IDocset oDocset,
                                        String sRunType)
    {
        // Stays null until the module is created, so finally releases only a manager that exists.
        ICiManager ciManager = null;
        try
        {
            DfClient localclient = new DfClient();

            // The module is looked up by the ICiManager interface name on the session's docbase
            // and bound to the session's own session manager.
            ciManager = (ICiManager) localclient.newModule(oSession
                .getDocbaseName(), ICiManager.class.getName(), oSession
                .getSessionManager());

            IDocProcessor oDocProcessor = ciManager.getDocProcessor();

            String sLogin = oSession.getLoginUserName();

            // The run is tied to the docset by both name and object id, and the session's login is
            // reused later for updateRun.
            IDocsetRun docsetRun = oDocProcessor.
                createProductionRun(oDocset.
                                        getObjectName(), oDocset.getObjectId(), sLogin, false,
                                    false, false);
            // Schedule settings go onto the returned run object and are persisted by save();
            // updateRun then receives that saved run with the same login.
            docsetRun.setRunType(sRunType);
            docsetRun.setScheduleEnabled(true);
            docsetRun.setStartTime(new DfTime());
            docsetRun.setRunMode(1);
            docsetRun.setRunInterval(15);
            docsetRun.save();
            oDocProcessor.updateRun(docsetRun, sLogin, false, true, false, false);

        }
        catch (DfException e)
        {
            // DfException is wrapped as unchecked so this helper declares no throws clause; the
            // manager is still released in finally.
            throw new RuntimeException(e);
        }
        finally
        {
            if (ciManager != null)
                ciManager.release();
        }
    }

    /**
     * Creates a docset on the given document type, destroying any existing
     * docset with the same name first.
     *
     * @return the smart list docset
     */
    private static IDocset createDocset(String docsetName, String documentTypeName,
                                        String docSetOwner, IDfSession session)
        throws DfException
    {
        IDocset docset = (IDocset) session
            .getObjectByQualification("dm_docset where object_name ='" + docsetName + "'");

        // The lookup repeats after each destroyAllVersions, so the loop ends only when no docset
        // with this name remains, even if several existed.
        while (docset != null)
        {
            docset.destroyAllVersions();
            docset = (IDocset) session.getObjectByQualification("dm_docset where object_name ='"
                + docsetName + "'");
        }
        docset = (IDocset) session.newObject("dm_docset");
        docset.setFullText(false);
        docset.setObjectName(docsetName);
        docset.setOwnerName(docSetOwner);
        docset.setOwnerPermit(7);
        docset.setGroupName("docu");
        docset.setGroupPermit(5);
        docset.setWorldPermit(3);
        docset.setACLDomain(docSetOwner);
        docset.setQueueBound(false);
        docset.setContentType("crtext");

        IDfClientX clientX = new DfClientX();
        IDfQueryMgr sourceQueryMgr = clientX.getQueryMgr();

        // The query manager is bound to the session before its object type is set below.
        sourceQueryMgr.initialize(session);

        // Run a query and flush the query cache before setting the
        // source query type.
        IDfQuery query =
            new DfQuery("SELECT * FROM dm_document WHERE object_name='DFC bug'");
        IDfCollection collection = query.execute(session, 2);
        collection.close();
        session.flush("querycache", "");


        // The configured query manager is passed with the docset to setDocsetQuery before the
        // docset is saved.
        sourceQueryMgr.setObjectType(documentTypeName);
        DocbaseUtil.setDocsetQuery(docset, sourceQueryMgr);

        docset.save();
        return docset;
    }

    /**
     * Creates a docset and a docset run on a custom document type.
     */
    public void testCreateDocsetAndDocsetRunWithCustomType() throws IOException, DfException,
                                                                   ConfigurationException
    {
        // The docbase is cleaned both before and after the test body.
        UtilDfcReloaded udr = new UtilDfcReloaded(false,
                                                  false);
        udr.cleanDocbase();

        // Opened before the try, so the finally clause releases it only after the closing clean
        // has run.
        IDfSession session = udr.newSession();

        try
        {
            String customTypeName = "testcustomtype";
            udr.createDocumentCustomType(customTypeName);

            IDocset docset =
                createDocset(udr.getDocsetName(), customTypeName, session.getLoginUserName(),
                             session);

            createDocsetRun(session, docset, "production");
        }
        finally
        {
            udr.cleanDocbase();
            udr.releaseSession(session);
        }
    }

}
