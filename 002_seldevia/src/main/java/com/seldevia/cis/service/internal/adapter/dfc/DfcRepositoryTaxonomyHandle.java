/*
 * Keeps one XML snapshot per taxonomy and execution mode as a dm_document in a snapshot folder
 * taken from the configuration. writeTaxonomySnapshot exports the taxonomy to a local temporary
 * file and then uploads it to the snapshot path, reusing the document found there or creating and
 * linking a new one. readTaxonomySnapshot, checkValidity and deleteTaxonomySnapshot look up that
 * same document by path. Snapshot names have the form taxonomy_<id>_<mode>.xml; getSnapshotName
 * builds them and parseTaxonomySnapshotName splits them again when getAllTaxonomies lists the
 * folder.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.imp.SnapshotExporter;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfObjectNotFoundException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;

import org.xml.sax.SAXException;

/**
 * Implementation of {@link TaxonomyHandle} using the docbase repository.
 */
class DfcRepositoryTaxonomyHandle extends DfcTaxonomyHandle
{
    /**
     * Prefix, separator and suffix together form the snapshot name; getAllTaxonomies screens
     * folder entries by prefix and suffix alone before parsing them.
     */
    private static final String TAXONOMY_SNAPSHOT_PREFIX = "taxonomy_";

    private static final String TAXONOMY_SNAPSHOT_SUFFIX = ".xml";

    private static final String TAXONOMY_SNAPSHOT_SEPARATOR = "_";

    /**
     * File.createTempFile puts a generated part between the snapshot name and this suffix, so
     * concurrent exports of the same taxonomy get distinct local files.
     */
    private static final String TAXONOMY_SNAPSHOT_TMP_SUFFIX = ".tmp.xml";

    /**
     * Used to resolve the snapshot folder path each time it is needed, so the folder is not cached
     * on the handle.
     */
    private final IConfigurationMgr m_config;

    DfcRepositoryTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode, IConfigurationMgr config)
    {
        super(taxonomyId, executionMode);
        m_config = config;
    }

    /**
     * Loads the taxonomy object by its id and returns its object name; DFC failures come back
     * wrapped in ContentException.
     */
    public String getHandleName(ContentSession session) throws ContentException
    {
        IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
        try
        {
            IDfId id = DfcContentId.extractIDfId(getId());
            IDfSysObject object = (IDfSysObject) dfcSession.getObject(id);
            return object.getObjectName();
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
    }

    /**
     * Runs in two phases: export to a temporary file, then upload to the docbase. If the export
     * fails, the temporary file is deleted and the method throws before any docbase object is
     * touched.
     */
    public void writeTaxonomySnapshot(ContentSession session) throws ContentException
    {
        SnapshotExporter snapshotExporter = new SnapshotExporter();
        String fileName = getSnapshotName();
        IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
        File taxonomySnapshotTmpFile = null;
        try
        {
            // createTempFile needs a prefix of at least three characters, which the name always
            // has because it starts with taxonomy_.
            taxonomySnapshotTmpFile = File.createTempFile(fileName, TAXONOMY_SNAPSHOT_TMP_SUFFIX);
            if (Logger.isDebugEnabled(this))
                Logger.logDebug(this, "Writing temporary taxonomy snapshot [" + taxonomySnapshotTmpFile.getName() + "]");
            // The writer is closed in the finally block below, which flushes the buffered XML to
            // disk before setFile reads the file in the upload phase.
            Writer taxonomyWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(taxonomySnapshotTmpFile), TEF_ENCODING));
            try
            {
                snapshotExporter.exportTaxonomy(taxonomyWriter, DfcContentId.extractIDfId(getId()), dfcSession);
            }
            finally
            {
                taxonomyWriter.close();
            }
        }
        catch (DfException e)
        {
            // The file reference is null if createTempFile itself threw; deleteTmpFile skips null.
            deleteTmpFile(taxonomySnapshotTmpFile);
            throw new ContentException("Failed to export snapshot", e);
        }
        catch (IOException e)
        {
            deleteTmpFile(taxonomySnapshotTmpFile);
            throw new ContentException("Failed to export snapshot", e);
        }
        catch (SAXException e)
        {
            deleteTmpFile(taxonomySnapshotTmpFile);
            throw new ContentException("Failed to export snapshot", e);
        }

        try
        {
            if (Logger.isInfoEnabled(this))
                Logger.logInfo(this, "Adding taxonomy snapshot to docbase [" + fileName + "]");
            String path = getSnapshotPath();
            // A null result means no snapshot exists yet, so a document is created, named and
            // linked into the snapshot folder; an existing snapshot keeps its object and only has
            // its content replaced.
            IDfSysObject object = (IDfSysObject) dfcSession.getObjectByPath(path);
            if (object == null)
            {
                object = (IDfSysObject) dfcSession.newObject("dm_document");
                object.setObjectName(fileName);
                object.setContentType("crtext");
                object.link(getSnapshotFolderPath(m_config));
            }
            // The content is loaded from the temporary file and persisted by save; the finally
            // block then deletes the local file on both success and failure.
            object.setFile(taxonomySnapshotTmpFile.getPath());
            object.save();
        }
        catch (DfException e)
        {
            throw new ContentException("Failed to import snapshot in docbase", e);
        }
        finally
        {
            // A failed delete is just logged.
            deleteTmpFile(taxonomySnapshotTmpFile);
        }
    }

    /**
     * Ignores a null file. A failed delete only produces a warning and never an exception, so
     * cleanup cannot hide the real error.
     */
    private void deleteTmpFile(File tmpFile)
    {
        if (tmpFile != null && !tmpFile.delete() && Logger.isWarnEnabled(this))
            Logger.logWarn(this, "Cannot delete temporary taxonomy snapshot [" + tmpFile.getName() + "]");
    }

    /**
     * Returns the content stream of the snapshot document found at the computed path; a missing
     * document raises ContentException naming that path.
     */
    public InputStream readTaxonomySnapshot(ContentSession session) throws ContentException
    {
        if (Logger.isDebugEnabled(this))
            Logger.logDebug(this, "Reading taxonomy snapshot [" + getSnapshotName() + "]");
        try
        {
            String path = getSnapshotPath();
            IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
            IDfSysObject object = (IDfSysObject) dfcSession.getObjectByPath(path);
            if (object == null)
                throw new ContentException("Taxonomy snapshot not found: " + path);
            return object.getContent();
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
    }

    /**
     * Returns false when the snapshot is missing, when the taxonomy object is gone, or when the
     * object is not a dm_taxonomy. Any other repository error, or a ContentException from
     * resolving the path or session, returns true so that the snapshot is kept.
     */
    public boolean checkValidity(ContentSession session)
    {
        try
        {
            String path = getSnapshotPath();
            IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
            IDfPersistentObject tefObject = dfcSession.getObjectByPath(path);
            if (tefObject == null)
            {
                if (Logger.isWarnEnabled(this))
                    Logger.logWarn(this, "Taxonomy snapshot [" + getSnapshotName() + "] does not exist");
                return false;
            }
            IDfPersistentObject taxObject = DfcContentSession.extractIDfSession(session).getObject(DfcContentId.extractIDfId(getId()));
            return taxObject.isInstanceOf("dm_taxonomy");
        }
        catch (DfObjectNotFoundException e)
        {
            if (Logger.isWarnEnabled(this))
                Logger.logWarn(this, "Taxonomy [" + getId() + "] does not exist in the docbase while its snapshot [" + getSnapshotName()
                        + "] exists");
            return false;
        }
        catch (DfException e)
        {
            if (Logger.isWarnEnabled(this))
                Logger.logWarn(this, "Connection error with the repository while checking the validity of the taxonomy [" + getId()
                        + "]; its snapshot [" + getSnapshotName() + "] is kept");
            return true;
        }
        catch (ContentException e)
        {
            return true;
        }
    }

    /**
     * Destroys every version of the snapshot document. A snapshot that is already absent only logs
     * a warning and returns without error.
     */
    public void deleteTaxonomySnapshot(ContentSession session) throws ContentException
    {
        if (Logger.isWarnEnabled(this))
            Logger.logWarn(this, "Deleting taxonomy snapshot [" + getSnapshotName() + "]");
        IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
        try
        {
            String path = getSnapshotPath();
            IDfSysObject object = (IDfSysObject) dfcSession.getObjectByPath(path);
            if (object == null)
            {
                if (Logger.isWarnEnabled(this))
                    Logger.logWarn(this, "Cannot delete taxonomy snapshot [" + getSnapshotName() + "]");
                return;
            }
            object.destroyAllVersions();
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
    }

    /**
     * For example, the folder path joined with taxonomy_0a1_full.xml, when the id prints as 0a1
     * and the mode as full.
     */
    private String getSnapshotPath() throws ContentException
    {
        String folder = getSnapshotFolderPath(m_config);
        return folder + '/' + getSnapshotName();
    }

    /**
     * Uses the string forms of the id and the mode, so names are unambiguous only if the id text
     * contains no underscore.
     */
    private String getSnapshotName()
    {
        ContentId taxonomyId = getId();
        ExecutionMode executionMode = getExecutionMode();
        return TAXONOMY_SNAPSHOT_PREFIX + taxonomyId + TAXONOMY_SNAPSHOT_SEPARATOR + executionMode + TAXONOMY_SNAPSHOT_SUFFIX;
    }

    /**
     * Lists the object names of dm_document objects in the snapshot folder and builds one handle
     * per name whose mode equals executionMode. Names that fail parsing throw ContentException,
     * which aborts the whole listing. The query collection is closed in finally whether or not the
     * loop completes.
     */
    static Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session, ExecutionMode executionMode, DfcContentFactory contentFactory)
            throws ContentException
    {
        Collection<TaxonomyHandle> allTaxonomies = new ArrayList<TaxonomyHandle>();
        IDfSession dfcSession = DfcContentSession.extractIDfSession(session);
        try
        {
            String folder = getSnapshotFolderPath(contentFactory.getConfigurationMgr());
            String dql = "SELECT object_name FROM dm_document WHERE folder('" + folder + "')";
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection = query.execute(dfcSession, IDfQuery.DF_READ_QUERY);
            try
            {
                while (collection.next())
                {
                    String fileName = collection.getString("object_name");
                    if (fileName.startsWith(TAXONOMY_SNAPSHOT_PREFIX) && fileName.endsWith(TAXONOMY_SNAPSHOT_SUFFIX))
                    {
                        TaxoIdExecMode taxoIdExecMode = parseTaxonomySnapshotName(fileName, contentFactory);
                        // Snapshots written for other execution modes are skipped.
                        if (taxoIdExecMode.m_executionMode == executionMode)
                        {
                            TaxonomyHandle taxonomyHandle = new DfcRepositoryTaxonomyHandle(taxoIdExecMode.m_taxonomyId,
                                    taxoIdExecMode.m_executionMode, contentFactory.getConfigurationMgr());
                            allTaxonomies.add(taxonomyHandle);
                        }
                    }
                }
            }
            finally
            {
                collection.close();
            }
            return allTaxonomies;
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
    }

    /**
     * The id is the text between the prefix and the first underscore after it, and the mode is the
     * text from there to the next dot. For taxonomy_0a1_full.xml, startIndex is 9 and the
     * underscore is at 12, giving id 0a1; then startIndex is 13 and the dot is at 17, giving mode
     * full. A name with no underscore after the prefix makes indexOf return -1, and substring then
     * throws StringIndexOutOfBoundsException.
     */
    private static TaxoIdExecMode parseTaxonomySnapshotName(String taxonomySnapshotFileName, DfcContentFactory contentFactory)
            throws ContentException
    {
        assert taxonomySnapshotFileName.startsWith(TAXONOMY_SNAPSHOT_PREFIX);
        TaxoIdExecMode taxoIdExecMode = new TaxoIdExecMode();
        int startIndex = TAXONOMY_SNAPSHOT_PREFIX.length();
        int endIndex = taxonomySnapshotFileName.indexOf(TAXONOMY_SNAPSHOT_SEPARATOR, startIndex);
        taxoIdExecMode.m_taxonomyId = contentFactory.createContentId(taxonomySnapshotFileName.substring(startIndex, endIndex));
        startIndex = endIndex + 1;
        endIndex = taxonomySnapshotFileName.indexOf('.', startIndex);
        try
        {
            taxoIdExecMode.m_executionMode = ExecutionMode.parseExecutionMode(taxonomySnapshotFileName.substring(startIndex, endIndex));
        }
        catch (IllegalArgumentException e)
        {
            // An unknown mode text becomes a ContentException that quotes the file name, without
            // the original exception attached.
            throw new ContentException("Invalid taxonomy snapshot (" + taxonomySnapshotFileName + ")");
        }
        return taxoIdExecMode;
    }

    /**
     * Static so the static getAllTaxonomies can resolve the folder from a factory's configuration
     * without a handle instance; each call builds a new configuration-file factory.
     */
    private static String getSnapshotFolderPath(IConfigurationMgr config) throws ContentException
    {
        DfcDocsetConfigurationFileFactory confFactory = new DfcDocsetConfigurationFileFactory(config);
        return confFactory.getTaxonomySnapshotPath();
    }

    /**
     * Holder that returns the id and mode parsed from a snapshot name as one value.
     */
    private static class TaxoIdExecMode
    {
        private ContentId m_taxonomyId;

        private ExecutionMode m_executionMode;
    }
}
