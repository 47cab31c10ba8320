/*
 * Loads a Java-serialized FileStatusKeeper from a file and copies its docset records into the
 * dm_dbo.dm_docstatus table. execute validates the -Docstatus option, takes one session and passes
 * the production docsets and then the test docsets to updateStatusKeeper. updateStatusKeeper walks
 * each docset and its document ids, and updateDoc rewrites one row per document, docset and mode
 * with DQL. Docsets whose id is not 16 characters long, and documents that no longer exist, are
 * skipped with a message; any other failure stops the import.
 */
package com.seldevia.ci.tools;

import com.seldevia.ci.util.CmdLineList;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.service.internal.docstatus.FileStatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.Set;

/**
 * This script imports an old docstatus file into the current docstatus engine.
 */
public class ImportFileDocstatus extends CisScript {

    private static final String NAME = "import_file_docstatus";

    private static final String HELP =
        "This script imports an old docstatus file into the current docstatus engine. " +
        "The docstatus file is usually named document_processing_status.serialized";

    private static final String DOCSTATUS_FILE = "-Docstatus";
    
    private static final Param[] PARAMS = {
        new Param(DOCSTATUS_FILE + ":file", true,
                  "The input file with serialized docstatus")
    };

    /**
     * Private, so the only instance is the one main creates.
     */
    private ImportFileDocstatus() {
        super(NAME, HELP, PARAMS);
    }

    @Override
    protected void execute(CmdLineList args, String docbase,
                           IDfSessionManager manager)
        throws Exception {
        
        // A missing option or a path that is not a regular file ends the run with a message before
        // any session is taken.
        String fileName = args.get(DOCSTATUS_FILE);
        if (fileName == null) {
            showUsageError("No file specified.");
            return;
        }
        File file = new File(fileName);
        if (!file.isFile()) {
            System.err.println("File " + file.getAbsolutePath() +
                               " does not exist or is not a regular file.");
            return;
        }
        
        // One session serves every update and is released in the finally block, even if loading or
        // updating fails.
        IDfSession session = manager.getSession(docbase);
        try {
            FileStatusKeeper oldKeeper = loadStatusKeeper(file);
            Map<String, Set<String>> docsets = oldKeeper.getProductionDocsets();
            // Each mode's execution code is written into st_mode, which keeps production and test
            // rows for the same document apart.
            updateStatusKeeper(docsets, session, ExecutionMode.PRODUCTION);
            
            docsets = oldKeeper.getTestDocsets();
            updateStatusKeeper(docsets, session, ExecutionMode.TEST);
        } finally {
            manager.release(session);
        }
    }

    /**
     * The outer finally closes the file even if the ObjectInputStream constructor throws while
     * reading the stream header. A file holding another object type fails with ClassCastException.
     */
    private FileStatusKeeper loadStatusKeeper(File file)
        throws IOException, ClassNotFoundException {
        
        InputStream stream = new FileInputStream(file);
        try {
            ObjectInputStream objectStream = new ObjectInputStream(stream);
            try {
                return (FileStatusKeeper) objectStream.readObject();
            } finally {
                objectStream.close();
            }
        } finally {
            stream.close();
        }
    }

    private void updateStatusKeeper(Map<String, Set<String>> docsets,
                                    IDfSession session, ExecutionMode mode)
        throws Exception {

        for (Map.Entry<String, Set<String>> entry : docsets.entrySet()) {
            String docset = entry.getKey();
            Set<String> docs = entry.getValue();
            
            System.out.println("Updating docset: " + docset);

            // A docset id of the wrong length skips all of that docset's documents.
            if (docset.length() != 16) {
                System.err.println("WARN - invalid docset id (skipped)");
                continue;
            }
            
            for (String docId : docs) {
                updateDoc(docset, docId, session, mode);
            }
        }
    }

    private void updateDoc(String docset, String docId, IDfSession session,
                           ExecutionMode mode)
        throws DfException {

        if (docset.length() != 16) {
            System.err.println("WARN - invalid docset id (skipped)");
            return;
        }
        
        try {
            // A missing id throws DfIdNotFoundException, caught below, so only that document is
            // skipped. Other DfExceptions propagate and end the whole import.
            IDfSysObject object = (IDfSysObject) session.getObject(new DfId(docId));
            
            // Both times are formatted with the same asString call and are wrapped in DATE() in
            // the insert.
            String lastModified = object.getModifyDate().asString("");
            String currentTime = new DfTime().asString("");

            // quotes are doubled so the values stay DQL string literals
            String quotedDocId = docId.replace("'", "''");
            String quotedDocset = docset.replace("'", "''");

            // The delete runs before the insert, so rerunning the import replaces the row for this
            // document, docset and mode instead of adding a second one.
            String delete = (
                "DELETE FROM dm_dbo.dm_docstatus " +
                "WHERE st_object_id='" + quotedDocId + "' AND" +
                " st_docset_id='" + quotedDocset + "' AND" +
                " st_mode=" + mode.getExecutionCode());

            String insert = (
                "INSERT INTO dm_dbo.dm_docstatus " +
                "(st_object_id, st_docset_id, st_mode, " +
                "st_last_modified, st_date) VALUES (" +
                "'" + quotedDocId + "'," +
                "'" + quotedDocset + "'," +
                mode.getExecutionCode() + "," +
                "DATE('" + lastModified + "')," +
                "DATE('" + currentTime + "'))");
            
            DocbaseUtil.runDql(delete, session);
            DocbaseUtil.runDql(insert, session);
        } catch (DfIdNotFoundException e) {
            System.err.println("Document not found not: " + docId + "(skipped)");
        }
    }
    
    public static void main(String[] args)
        throws Exception {

        ImportFileDocstatus script = new ImportFileDocstatus();
        script.execute(args);
    }
}
