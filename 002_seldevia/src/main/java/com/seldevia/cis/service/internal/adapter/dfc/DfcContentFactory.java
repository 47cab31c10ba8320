/*
 * Builds and wires the repository-backed content services. The constructor chain settles on one
 * session factory, a content updater (created on that factory when none is passed in), a
 * classifier manager fed by the updater's category assign manager, and an unprocessed-doc logger.
 * Most accessors either hand out objects owned by the updater or create per-call helpers bound to
 * this factory and its properties. initialize sets up the crash controller and then starts the
 * session factory, the updater and the classifier manager in that order, and deInitialize stops
 * the last three in reverse. The credential and enablement checks open their own session manager
 * instead of going through the session factory.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.cis.annotation.RepositoryAnnotationAccess;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.HangShutdown;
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
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfIdentityException;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.IOException;
import java.util.Collection;

public class DfcContentFactory implements ContentFactory {

    private final CISProperties m_properties;
    private final DfcContentSessionFactory m_contentSessionFactory;
    private final ClassifierManager m_classifierManager;
    private final UnprocessedDocLogger m_unprocessedDocLogger;
    private final ContentUpdater m_contentUpdater;
    /**
     * Created on the first getConfigurationMgr call and reused after that, so it is null until
     * then.
     */
    private IConfigurationMgr m_configurationMgr;
    private RepositoryAnnotationAccess m_repositoryAnnotationAccess;
    
    public DfcContentFactory(CISProperties properties)
        throws ConfigurationException, ContentException
    {
    	// A null updater makes the main constructor build a DfcContentUpdater over the session
    	// factory that the next constructor creates.
    	this(properties,null);
    }
    
    public DfcContentFactory(CISProperties properties, ContentUpdater updater)
            throws ConfigurationException, ContentException {
        // Building the session factory validates the properties and reads the docbase from them,
        // so a bad configuration fails here with ConfigurationException.
        this(properties, updater, new DfcContentSessionFactory(properties));
    }
    
    DfcContentFactory(CISProperties properties, ContentUpdater updater, DfcContentSessionFactory sessionFactory)
            throws ConfigurationException, ContentException {
        assert properties != null : "Must have properties";

        m_properties = properties;
        m_contentSessionFactory = sessionFactory;
		// An updater is built on this factory only when none is given; a passed-in updater keeps
		// whatever factory it was built with, and initialize later starts this factory separately.
		if(updater == null) {
			updater = new DfcContentUpdater(m_contentSessionFactory);
		}
		m_contentUpdater = updater;
        // The classifier manager receives the updater's category assign manager, which is the same
        // instance that getCategoryAssignManager returns.
        m_classifierManager =
            new ClassifierManagerImpl(updater.getCategoryAssignManager(), m_properties);
        m_unprocessedDocLogger = new UnprocessedDocLogger(m_properties);
    }

    /**
     * Loads a fresh CISProperties and rethrows any IOException from loading as
     * ConfigurationException, so callers handle a single exception type.
     */
    public static CISProperties createProperties() throws ConfigurationException {
        try {
            return new CISProperties();
        }
        catch (IOException e) {
            throw new ConfigurationException(e);
        }
    }
    
    /**
     * The updater gets its own session factory for the given docbase instead of the one in the
     * properties. That factory is not started here, so the updater's initialize starts it and its
     * deInitialize stops it.
     */
    public static ContentUpdater createContentUpdater(CISProperties properties, String docbase) 
            throws ConfigurationException, ContentException {
        DfcContentSessionFactory sessionFactory = new DfcContentSessionFactory(properties, docbase);
        return new DfcContentUpdater(sessionFactory);
    }

    public CategoryAssignManager getCategoryAssignManager() {
        return m_contentUpdater.getCategoryAssignManager();
    }
    
    public AnnotationConsumer getAnnotationConsumer() {
        return m_contentUpdater.getAnnotationConsumer();
    }
    
    public AttributeAssignmentConsumer getAttributeAssignmentConsumer() {
        return m_contentUpdater.getExtractedMetadataConsumer();
    }

    /**
     * The session factory asserts that it has been initialized, so call initialize first; the
     * returned session must be released on the thread that created it.
     */
    public DfcContentSession createSession() throws ContentException {
        return m_contentSessionFactory.createSession();
    }
    
    public DocSetExecution createDocSetExecutionById(ContentId docSetId, ContentSession session)
        throws ContentException {
        // The cast requires an id made by this adapter, such as one from createContentId; any
        // other ContentId type throws ClassCastException.
        DfcContentId dfcContentId = (DfcContentId)docSetId;
        return new DfcDocsetData(dfcContentId, this, m_properties);
    } 

    public ContentIterator<DocSetExecution> getAllDocsets(ContentSession session)
        throws ContentException {
        return DfcDocsetData.getAllDocsets(session, this, m_properties);
    } 

    public DfcIterator<QueueItem> getQueueProcessingDocs(ContentSession session)
            throws ContentException {
        return DfcQueueItem.getQueueProcessingDocs(session, this);
    }

    public ClassifierManager getClassifierManager() {
        return m_classifierManager;
    }

    /**
     * When checked, the id must be a DfcContentId and the object it names must be of type
     * dm_taxonomy; the returned handle uses the configuration manager that this factory shares.
     */
    public DfcTaxonomyHandle createTaxonomyHandle
        (ContentId taxonomyId, ExecutionMode executionMode)
            throws ContentException {
    
        // with assertions enabled, verify the id refers to a taxonomy object
        if (getClass().desiredAssertionStatus()) {
        // This session is opened only for the check and is released in finally, whether the lookup
        // succeeds, throws DfException or fails the assertion.
        DfcContentSession contentSession = createSession();
        try {
            IDfId id = DfcContentId.extractIDfId(taxonomyId);
            IDfSession session = DfcContentSession.extractIDfSession(contentSession);
            IDfPersistentObject object =session.getObject(id);
            assert object.isInstanceOf("dm_taxonomy");
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
        finally {
            contentSession.release();
        }
        }
        return new DfcRepositoryTaxonomyHandle(taxonomyId, executionMode, getConfigurationMgr());
    }

    /**
     * Credentials go into the properties. A thread's session manager that already holds an
     * identity for the docbase keeps it, because the session factory sets an identity only when
     * one is missing.
     */
    public void setUserCredentials(String login, String password, String docbaseName)
        throws ConfigurationException, IOException {
        DfcUserCredentials.setCredentials(login, password, docbaseName, m_properties);
    }
    
    /**
     * Returns true only if a session could be opened with the stored login; every failure is
     * logged and reported as false rather than thrown.
     */
    public boolean checkCredentialsOK() {
        try {

            String docbaseName = ServerProperty.DOCBASE.getValue(m_properties);
            // this may throw exception if bad 
            DfcUserCredentials credentials = new DfcUserCredentials(docbaseName,m_properties);
            
            // This new session manager is separate from the session factory's per-thread ones, so
            // the check uses the credentials as they are stored now rather than an identity set
            // earlier.
            IDfSessionManager sessionManager = 
                DfClient.getInstance().newSessionManager();
            
            IDfLoginInfo loginInfo = new DfLoginInfo();
            loginInfo.setUser(credentials.getLogin());
            loginInfo.setPassword(credentials.getPassword());
            
            sessionManager.setIdentity(docbaseName, loginInfo);


            // here we should get session to really test validity of login/password
            IDfSession sess = sessionManager.getSession(docbaseName);
            // The session only proves that the login works, so it goes straight back to the
            // manager.
            sessionManager.release(sess);
            return true;
        } catch (DfIdentityException e) {
            // This will be printed to error log 
            Logger.logError(this, "Bad credentials provided... ", e );
        } catch (DfAuthenticationException e) {
            Logger.logError(this, "Bad credentials provided... ", e );
        } catch (Exception e) {
            Logger.logError(this, e );
        }
        
        return false;
    }
    
    /**
     * Logs in on a fresh session manager with the stored credentials and asks the repository's
     * ICiManager module whether it is enabled. The result is false on any failure as well as when
     * the module says no.
     */
    public boolean checkCisEnabled() {
        
        String docbaseName = ServerProperty.DOCBASE.getValue(m_properties);

        IDfClient client = DfClient.getInstance();
        IDfSessionManager sessionManager = client.newSessionManager();

        try {
	        DfcUserCredentials credentials = new DfcUserCredentials(docbaseName, m_properties);
	        IDfLoginInfo loginInfo = new DfLoginInfo();
	        loginInfo.setUser(credentials.getLogin());
	        loginInfo.setPassword(credentials.getPassword());
	        
	        sessionManager.setIdentity(docbaseName, loginInfo);
            
	        final ICiManager manager = (ICiManager) client.newModule
	            (docbaseName, ICiManager.class.getName(), sessionManager);
	       
	        try {
		        return manager.isCiEnabled();
	        }
	        finally {
	            manager.release();
	        }
        }
        catch(DfException e) {
            // A DfException, including one from loading the module, is logged with the
            // module-lookup message and any other exception is logged as is; both fall through to
            // false.
            Logger.logError(this, "Cannot find CI manager. Is DAR installed ?", e );
        }
        catch (Exception e) {
            Logger.logError(this, e );
        }
        
        return false;
    }

    public Collection<TaxonomyHandle> getAllTaxonomies(ContentSession session,
        ExecutionMode executionMode) throws ContentException {
        return DfcRepositoryTaxonomyHandle.getAllTaxonomies(session, executionMode, this);
    }

    public DfcContentId createContentId(String contentId) {
        IDfId id = new DfId(contentId);
        return new DfcContentId(id);
    }
    
    public DocHandle createDocHandle(ContentId docId, DocsetConfiguration docsetConfiguration)
        throws ContentException {
        // docId must be a DfcContentId; the handle gets only the id and the docset configuration,
        // and its other two arguments are null.
        return new DfcDocHandle((DfcContentId)docId, null, docsetConfiguration, null);
    }

    public StatusKeeper getStatusKeeper() {
        return m_contentUpdater.getStatusKeeper();
    }
    
    public ContentAuthenticator getContentAuthenticator() {
    	return new DfcContentAuthenticator(m_properties);
    }

    public UnprocessedDocLogger getUnprocessedDocLogger() {
        return m_unprocessedDocLogger;
    }

    public DfcAttributeProcessingConfigurationFactory getAttributeProcessingConfigurationFactory() {
        return new DfcAttributeProcessingConfigurationFactory(this);
    }

    /**
     * Synchronized on this factory, so concurrent initialize calls run one after another. The
     * crash controller is set first, with a detector built on the unprocessed-doc logger and a
     * HangShutdown for the server.
     */
    public synchronized void initialize(CISServerImpl server) throws ConfigurationException {
        CrashController.CrashDetector crashDetector =
                new DfcJournaledCrashDetector(m_unprocessedDocLogger, m_properties);
        CrashController.setCrashController(crashDetector, new HangShutdown(server), m_properties);
        // The session factory starts before the updater, so a shared factory is already
        // initialized when the updater checks it, and the updater leaves stopping it to this
        // factory.
        m_contentSessionFactory.initialize();
        m_contentUpdater.initialize();
        m_classifierManager.initialize();
    }

    /**
     * Stops the parts in the reverse order of initialize, so the session factory they use goes
     * down last.
     */
    public void deInitialize() {
        m_classifierManager.deInitialize();
        m_contentUpdater.deInitialize();
        m_contentSessionFactory.deInitialize();
    }
    
    String getDocbase() {
        return m_contentSessionFactory.getDocbase();
    }
    
    /**
     * Built on the first call from the calling thread's session manager, then kept for every later
     * call from any thread.
     */
    IConfigurationMgr getConfigurationMgr() throws ContentException {
        if (m_configurationMgr == null) {
            m_configurationMgr = m_contentSessionFactory.createConfigurationMgr();
	    }
	    return m_configurationMgr;
    }
    
    /**
     * Created lazily the same way, on the first caller's thread-local session manager, and reused
     * after that.
     */
    RepositoryAnnotationAccess getRepositoryAnnotationAccess() throws ContentException {
        if (m_repositoryAnnotationAccess == null) {
            m_repositoryAnnotationAccess = m_contentSessionFactory.createRepositoryAnnotationAccess();
        }
        return m_repositoryAnnotationAccess;
    }
}
