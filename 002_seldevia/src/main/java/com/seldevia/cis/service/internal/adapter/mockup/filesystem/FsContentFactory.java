package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfigurationFactory;
import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.QueueItem;
import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManager;
import com.seldevia.cis.service.internal.content.classification.ClassifierManagerImpl;
import com.seldevia.cis.service.internal.content.classification.TaxonomyHandle;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.File;
import java.util.Collection;

import junit.framework.Assert;

/**
 * Builds the content layer for a file-based back end whose docsets and taxonomies live under a
 * data sync directory. The constructor validates the server properties, makes sure the directory
 * exists and wraps the updater's category assign manager in a classifier manager. Category,
 * annotation, attribute and status services all come from that same updater. Docset executions,
 * taxonomy handles, ids and document handles are built from file paths carried in FsContentId
 * values. Sessions hold no state and credential checks always succeed. initialize starts the
 * updater before the classifier manager, and deInitialize stops them in the reverse order.
 */
public class FsContentFactory implements ContentFactory {

    private final CISProperties m_properties;
    private final ContentUpdater m_contentUpdater;
    private final ClassifierManager m_classifierManager;
    private final File m_dataSyncDir;

    public FsContentFactory(CISProperties properties, File dataSyncDir, boolean writeCatAssign)
            throws ConfigurationException, ContentException {
        // This convenience constructor supplies an FsContentUpdater that prints annotations and
        // attributes and writes assignment files only when writeCatAssign is true.
        this(properties, dataSyncDir, new FsContentUpdater(writeCatAssign));
    }

    public FsContentFactory(CISProperties properties, File dataSyncDir, ContentUpdater updater)
            throws ConfigurationException, ContentException {
        assert properties != null : "Must have properties";
        ServerProperty.validate(properties);

        m_properties = properties;
        m_contentUpdater = updater;
        m_dataSyncDir = dataSyncDir;

        // An existing directory is kept. Otherwise mkdirs must create it along with any missing
        // parents, or construction fails.
        if (!dataSyncDir.isDirectory() && !dataSyncDir.mkdirs()) {
            throw new ContentException("cannot create sync dir");
        }
        // The classifier manager and getCategoryAssignManager share the updater's single assign
        // manager instance.
        m_classifierManager = new ClassifierManagerImpl(updater.getCategoryAssignManager(), m_properties);
    }

    public void initialize(CISServerImpl server) throws ConfigurationException {
        m_contentUpdater.initialize();
        m_classifierManager.initialize();
    }

    public void deInitialize() {
        m_classifierManager.deInitialize();
        m_contentUpdater.deInitialize();
    }

    public CategoryAssignManager getCategoryAssignManager() {
        return m_contentUpdater.getCategoryAssignManager();
    }

    public AnnotationConsumer getAnnotationConsumer() {
        return m_contentUpdater.getAnnotationConsumer();
    }

    public AttributeAssignmentConsumer getAttributeAssignmentConsumer()
    {
        return m_contentUpdater.getExtractedMetadataConsumer();
    }

    public ContentSession createSession() throws ContentException {
        return new FsContentSession();
    }

    public DocSetExecution createDocSetExecutionById(ContentId docSetId, ContentSession session)
            throws ContentException {
        // The id must be an FsContentId. The execution loads its content through the given session
        // before it is returned.
        DocSetExecution docSetExecution = new FsDocSetExecution((FsContentId)docSetId, this, m_properties, m_dataSyncDir);
        docSetExecution.refreshContent(session);
        return docSetExecution;
    }

    public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session) {
        // The session argument is unused; docsets are enumerated from the sync directory.
        return FsDocSetExecution.getAllDocsets(this, m_properties, m_dataSyncDir);
    }

    public ContentIterator<QueueItem> getQueueProcessingDocs(ContentSession session) {
        // Queue items come from FsQueueItem alone, independent of this factory's state.
        return FsQueueItem.getQueueProcessingDocs();
    }

    public ClassifierManager getClassifierManager() {
        return m_classifierManager;
    }

    public TaxonomyHandle createTaxonomyHandle(ContentId taxonomyId, ExecutionMode executionMode) throws ContentException {
        // The taxonomy file is the id's path taken as given, not resolved against the sync
        // directory.
        File file = new File(((FsContentId)taxonomyId).getFilePath());
        return new FsTaxonomyHandle(file, executionMode);
    }

    /**
     * Credentials are discarded, and the two checks below accept any caller.
     */
    public void setUserCredentials(String login, String password, String docbaseName) {
    }

    public boolean checkCredentialsOK() {
        return true;
    }

    public boolean checkCisEnabled() {
        return true;
    }

    public Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session, ExecutionMode executionMode) {
        return FsTaxonomyHandle.getAllTaxonomies(m_dataSyncDir, executionMode);
    }

    public ContentId createContentId(String contentIdString) {
        return new FsContentId(contentIdString);
    }

    public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration) {
        // The handle receives null for its second argument.
        return new FsDocHandle((FsContentId) docId, null, docsetConfiguration);
    }

    public synchronized StatusKeeper getStatusKeeper() throws ContentException {
        return m_contentUpdater.getStatusKeeper();
    }

    public ContentAuthenticator getContentAuthenticator()
    {
        // Assert.fail throws a JUnit assertion error, so this method never returns normally and
        // the null is unreachable.
        Assert.fail("Unexpected call");
        return null;
    }

    public UnprocessedDocLogger getUnprocessedDocLogger() {
        // Each call builds a new logger from the server properties.
        return new UnprocessedDocLogger(m_properties);
    }

    public AttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory(){
        // Every call returns the shared default factory constant.
        return AttributeProcessingConfigurationFactory.DEFAULT_FACTORY;
    }
}
