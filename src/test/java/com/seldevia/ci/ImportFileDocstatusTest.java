/*
 * Checks that ImportFileDocstatus copies only the valid entries of a serialized FileStatusKeeper
 * into dm_docstatus. The test creates a real document and builds a keeper with three entries. It
 * serializes the keeper into the repository folder under the keeper's own persist file name, runs
 * the tool and reads the table back by DQL. Exactly one row must result: the existing document,
 * with the Default document set, in production mode.
 */
package com.seldevia.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.tools.ImportFileDocstatus;
import com.seldevia.cis.service.internal.docstatus.FileStatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ImportFileDocstatus loads the document statuses of a serialized status file into the registered
 * table dm_docstatus.
 */
public class ImportFileDocstatusTest
{
    /**
     * This is the folder from the class setup; the status file is written here so it is deleted
     * along with the repository on shutdown.
     */
    private static File s_dir;

    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        s_dir = CiTestRepository.useFreshRepository(true);
    }

    @Test
    public void loadsTheStatusesOfExistingDocuments() throws Exception
    {
        IDfSessionManager oSessionMgr = CiTestRepository.newSessionManager();
        IDfSession oSession = oSessionMgr.getSession(CiTestRepository.DOCBASE);
        try
        {
            IDfSysObject oDocument = (IDfSysObject) oSession.newObject("dm_document");
            oDocument.setObjectName("report");
            oDocument.link("/Categories");
            oDocument.save();
            // The keeper stores this id string, and st_object_id is later compared against it.
            String strDocId = oDocument.getObjectId().getId();
            String strDocsetId = oSession.getObjectByPath("/System/Applications/CI/DocumentSets/Default")
                .getObjectId().getId();

            // a status file of the server: the document, a document that is gone, a bad docset id
            Constructor<FileStatusKeeper> oConstructor = FileStatusKeeper.class.getDeclaredConstructor();
            // setAccessible lets the test call the declared no-argument constructor even if it is
            // not public, which gives an empty keeper.
            oConstructor.setAccessible(true);
            FileStatusKeeper oKeeper = oConstructor.newInstance();
            oKeeper.setUpToDate(strDocId, strDocsetId, 0, ExecutionMode.PRODUCTION);
            oKeeper.setUpToDate("0900000100009999", strDocsetId, 0, ExecutionMode.PRODUCTION);
            // This entry has the same document but an invalid docset id and TEST mode, so the
            // single row expected below cannot come from it.
            oKeeper.setUpToDate(strDocId, "bad", 0, ExecutionMode.TEST);
            File oFile = new File(s_dir, FileStatusKeeper.PERSIST_FILE);
            // The whole keeper is written as one serialized object, which is all the file holds.
            ObjectOutputStream oOut = new ObjectOutputStream(new FileOutputStream(oFile));
            oOut.writeObject(oKeeper);
            oOut.close();

            ImportFileDocstatus.main(CiTestRepository.args("-Docstatus:" + oFile));

            IDfQuery oQuery = new DfQuery();
            oQuery.setDQL("select st_object_id, st_docset_id, st_mode from dm_docstatus");
            IDfCollection oRows = oQuery.execute(oSession, IDfQuery.DF_READ_QUERY);
            try
            {
                assertTrue(oRows.next());
                assertEquals(strDocId, oRows.getString("st_object_id"));
                assertEquals(strDocsetId, oRows.getString("st_docset_id"));
                // PRODUCTION is stored as 1, the same value that
                // AnnotationTestRepository.setProcessed inserts for production.
                assertEquals(1, oRows.getInt("st_mode"));
                // A second row would mean that the entry for the missing object or the one with
                // the bad docset was imported.
                assertFalse(oRows.next());
            }
            finally
            {
                oRows.close();
            }
        }
        finally
        {
            // The session goes back to the manager even when an assertion fails.
            oSessionMgr.release(oSession);
        }
    }
}
