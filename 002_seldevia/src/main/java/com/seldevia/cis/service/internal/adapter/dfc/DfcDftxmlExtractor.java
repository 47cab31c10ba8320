/*
 * Extracts searchable text for a repository object by having the object export itself for
 * full-text indexing and then feeding the exported metadata and local content files into a
 * TextAppender. extractInternal resolves the object through the session and wraps the export in
 * DfcFtXMLfile. It appends the name, title, subject and keywords, runs a file extractor over each
 * exported local file, calls the extractSpecific hook, and then appends custom attributes and
 * comments. A false return from the appender marks a buffer overload, which turns a successful
 * content status into a warning. Any throwable becomes an error status, and the exported local
 * files are deleted in every case.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.DocExtractorFactory;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.fulltext.internal.DfFtFileStoreMapFactory;
import com.seldevia.fc.client.fulltext.internal.DfFtOptions;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOpManager;
import com.seldevia.fc.client.fulltext.internal.IDfFtBatchOperation;
import com.seldevia.fc.client.fulltext.internal.IDfFtFileStoreMap;
import com.seldevia.fc.client.fulltext.internal.IDfFtOptions;
import com.seldevia.fc.client.internal.IPersistentObjectInternal;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class DfcDftxmlExtractor implements DocExtractor {

    /**
     * Returned when the object exported no local files, meaning it has no content to extract.
     */
    private static final ProcessingStatus EXTRACTION_STATUS_SUCCESSFUL =
            ProcessingStatusFactory.createSuccessStatus(Module.TEXT_EXTRACTION);

    /**
     * Used only in place of a successful content status when at least one metadata append was cut
     * off by the appender's limit.
     */
    private static final ProcessingStatus EXTRACTION_STATUS_BUFFER_OVERLOAD =
            ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.WARNING, Issue.EXTRACTION_BUFFER_OVERLOAD, "Dftxml extraction warning");

    /**
     * Starting status for a non-null file list, so an empty list ends as this error rather than as
     * success.
     */
    private static final ProcessingStatus EXTRACTION_STATUS_BAD_FILE =
            ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.ERROR, Issue.EXTRACTION_BAD_FILE, "No Dftxml file to extract");

    private final ContentSession m_session;
    private final DfcDocHandle m_docHandle;
    
    /**
     * Running total of the binary sizes reported by each per-file extractor; it is only ever added
     * to, so repeated extract calls on one instance keep accumulating.
     */
    private long m_docBinarySize;

    DfcDftxmlExtractor(DfcDocHandle dfcDocHandle, ContentSession contentSession) {
        m_session = contentSession;
        m_docHandle = dfcDocHandle;
    }

    public ProcessingStatus extract(TextAppender textAppender) {
        // A null properties map is passed unchanged down to each per-file extractor.
        return extractInternal(textAppender, null);
    }

    public ProcessingStatus extract(TextAppender textAppender, Map<String, String> properties) {
        return extractInternal(textAppender, properties);
    }

    public String getExtractorName() {
        return "DfcDftxml Extractor";
    }

    public long getDocBinarySize() {
        return m_docBinarySize;
    }
    
    private ProcessingStatus extractInternal(TextAppender textAppender, Map<String, String> properties) {
        ProcessingStatus processingStatus;
        // Declared outside the try so the finally block can delete files exported before a later
        // step threw; it stays null if the export itself failed.
        List<File> localFiles = null;
        // Formatted Text extraction
        // Subject, Custom attributes and  Reviews extraction
        try {
            IDfSession session = DfcContentSession.extractIDfSession(m_session);
            IDfId sourceId = m_docHandle.getId().getIDfId();
            // The cast to the internal interface is needed to reach exportForFtIndexing.
            IPersistentObjectInternal persistentObject = (IPersistentObjectInternal) session.getObject(sourceId);
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Extracting document handle " + sourceId);                
            }

            // Empty option and file-store maps leave the export on its defaults.
            IDfFtOptions ftOptions = new DfFtOptions(Collections.emptyMap());
            IDfFtFileStoreMap ftFileStoreMap = DfFtFileStoreMapFactory.getFileStoreMap(session, Collections.emptyMap());
            // The batch manager is seeded with this one object's id, so any batch retrieval made
            // during the export covers only this object.
            IDfFtBatchOpManager batchOpManager = new BatchOpManagerImpl();
            ((BatchOpManagerImpl) batchOpManager).addPO(persistentObject);
            DfcFtXMLfile ftXMLfile = new DfcFtXMLfile(persistentObject.exportForFtIndexing("reindex",
                    ftOptions, ftFileStoreMap, batchOpManager));
            localFiles = ftXMLfile.getLocalFiles();
            
            // Each later append still runs after an overload; the appender alone decides what it
            // accepts.
            boolean bufferOverload = false;
            // Appending titles
            if (!appendStrings(textAppender, Collections.singletonList(ftXMLfile.getObjectName()))) {
                bufferOverload = true;
            }
            if (!appendStrings(textAppender, Collections.singletonList(ftXMLfile.getTitle()))) {
                bufferOverload = true;
            }
            // Appending Subjects
            if (!appendStrings(textAppender, Collections.singletonList(ftXMLfile.getSubject()))) {
                bufferOverload = true;
            }
            // Appending keywords
            if (!appendStrings(textAppender, ftXMLfile.getKeywords())) {
                bufferOverload = true;
            }

            // Extract the content of the exported local files
            processingStatus = extractContent(textAppender, properties, localFiles);

            // extract specific to room info
            extractSpecific(textAppender, persistentObject, session);

            // Appending 'custom fields' values
            if (!appendStrings(textAppender, ftXMLfile.getCustomAttributes())) {
                bufferOverload = true;
            }
            // Appending 'comments' values
            if (!appendStrings(textAppender, ftXMLfile.getComments())) {
                bufferOverload = true;
            }

            // If the doc is readed correctly and there is a buffer overload the status is a special one.
            if (processingStatus.getStatus() == Status.SUCCESS && bufferOverload) {
                processingStatus = EXTRACTION_STATUS_BUFFER_OVERLOAD;
            }

        } catch (Throwable e) {
            processingStatus =
                    ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.ERROR, Issue.EXTRACTION_REPOSITORY_EXCEPTION, e);
        }
        finally {
            // Runs on both success and failure; a null list is ignored.
            deleteLocalFiles(localFiles);
        }

        return processingStatus;
    }

    /**
     * Extracts each file in order with an extractor picked for that file and returns the status of
     * the last file tried.
     */
    private ProcessingStatus extractContent(TextAppender textAppender, Map<String, String> properties, List<File> files) {

        ProcessingStatus status;

        // A null list means the export produced no local files, which counts as success.
        if (files != null) {
            status = EXTRACTION_STATUS_BAD_FILE;
            
            for (File file : files) {
                DocExtractor docExtractor = DocExtractorFactory.createFileExtractor(file);
                // The size is added before extraction, so a file that then fails still counts
                // toward the total.
                m_docBinarySize += docExtractor.getDocBinarySize();
                status = docExtractor.extract(textAppender, properties);

                // Any non-SUCCESS status, a warning included, stops the loop; for files A success,
                // B warning, C, the result is B's warning and C is never read.
                if (status.getStatus() == Status.SUCCESS)
                    continue;
                else break; // Break on the first error 
            }

        }
        else {
            status = EXTRACTION_STATUS_SUCCESSFUL;
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "The object: " + m_docHandle + " is extracted but have no content !");
            }
        }
        return status;
    }

    void extractSpecific(TextAppender appender, IDfPersistentObject persistentObject, IDfSession session) throws ContentException {
    }


    /**
     * Appends a set of strings followinf a treatment rule
     * @param strings The strings to append
     * @return true if the strings are successfully appended to the buffer,
     * false if the strings appended are truncated due to buffer limit
     */
    private boolean  appendStrings(TextAppender textAppender, List<String> strings) {
        // A null list counts as fully appended.
        if (strings == null) {
            return true;
        }
        for (String str : strings) {
            if (str == null) {
                continue;
            }
            // Strings are trimmed first; a false return stops the rest of this list and reports
            // the overload.
            boolean goOn = textAppender.append(str.trim());
            if (!goOn)
                return false;
        }
        return true;
    }




    /**
     * Supplies batch lookups to the export, holding the ids of the objects to query and caching
     * only the most recent retrieval.
     */
    private static class BatchOpManagerImpl implements IDfFtBatchOpManager {

        Collection<IDfId> m_poc = new ArrayList();
        Map<?, ?> m_lastMap = null;
        String m_lastBatchOpStr = null;

        /**
         * Wraps a failure to read the object id in a ContentException after printing its stack
         * trace.
         */
        private void addPO(IDfPersistentObject po) throws ContentException {
            try {
                m_poc.add(po.getObjectId());
            }
            catch (DfException dfe) {
                dfe.printStackTrace();
                throw new ContentException(dfe);
            }
        }

        /**
         * Reuses the cached map when the operation's string form matches the last one; only one
         * entry is kept, so alternating between two operations retrieves again each time.
         */
        public Map<?, ?> getBatchOpMap(IDfFtBatchOperation bo) throws DfException {
            String batchOpString = bo.toString();
            if (m_lastBatchOpStr != null && m_lastBatchOpStr.equals(batchOpString)) {
                return m_lastMap;
            }
            m_lastBatchOpStr = batchOpString;
            m_lastMap = bo.batchRetrieval(m_poc);
            return m_lastMap;
        }
    }

    /**
     * A file that cannot be deleted is only logged and the loop carries on with the others.
     */
    private void deleteLocalFiles (List<File> files){
        if (files != null)
            for (File file : files) {
                if (!file.delete())
                {
                    Logger.logError(this, "File " + file.getAbsoluteFile() + " can't be deleted in local path system");
                }
            }
    }
}
