/*
 * Opens repository sessions for one docbase and builds the configuration manager and the
 * annotation access module over them. Each thread gets its own session manager from a
 * thread-local. On its first use for the docbase on that thread, a login identity read from the
 * properties through DfcUserCredentials is set. A pinger is created with the factory, started by
 * initialize, stopped by deInitialize, and handed to every session created, so long-running
 * sessions can register with it. createSession asserts that initialize has run.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.imp.ConfigurationMgr;
import com.seldevia.cis.annotation.RepositoryAnnotationAccess;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.buffer.ThreadLocalManager;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.IOException;

class DfcContentSessionFactory {

    /**
     * Static, so it is keyed by thread and not by factory: factories on the same thread share one
     * session manager, and each adds an identity for its own docbase.
     */
    private static final ThreadLocal<IDfSessionManager> s_sessionManagers =
        ThreadLocalManager.createThreadLocal();

    private final CISProperties m_properties;
    private final String m_docbase;
    private final DfcSessionPinger m_pinger;
    /**
     * volatile, so a change made by initialize or deInitialize on one thread is seen by other
     * threads calling isInitialized.
     */
    private volatile boolean m_initialized;

    DfcContentSessionFactory(CISProperties properties)
        throws ConfigurationException {
        this(properties, getDocbaseFromProperties(properties));
    }

    DfcContentSessionFactory(CISProperties properties, String docbase)
            throws ConfigurationException {
        assert properties != null : "Must have properties";

        m_properties = properties;
        // Validation runs even when the docbase is given explicitly, so bad properties fail at
        // construction with ConfigurationException.
        ServerProperty.validate(m_properties);
        m_docbase = docbase;
        
        m_pinger = new DfcSessionPinger();
    }

    void initialize() {
        // initialize and deInitialize must alternate, starting with initialize; the asserts check
        // this.
        assert !m_initialized;
        m_pinger.start();
        m_initialized = true;
    }

    void deInitialize() {
        assert m_initialized;
        m_initialized = false;
        m_pinger.stop();
    }
    
    boolean isInitialized() {
        return m_initialized;
    }
    
    String getDocbase() {
        return m_docbase;
    }
    
    DfcContentSession createSession() throws ContentException {
        assert m_initialized;

        IDfSessionManager sessionManager = getSessionManager();
        try {
            // Any DfException from obtaining the session becomes ContentException.
            IDfSession session = sessionManager.getSession(m_docbase);
            return new DfcContentSession(session, m_pinger);
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
    }
    
    IConfigurationMgr createConfigurationMgr() throws ContentException {
        IDfSessionManager sessionManager = getSessionManager();
        try {
            // The configuration manager is constructed over the calling thread's session manager.
            return new ConfigurationMgr(sessionManager, m_docbase);
        }
        catch (CiException e) {
            throw new ContentException(e);
        }
    }
    
    RepositoryAnnotationAccess createRepositoryAnnotationAccess() throws ContentException {
        IDfSessionManager sessionManager = getSessionManager();
        try {
            // Loads the RepositoryAnnotationAccess module for the docbase through the local
            // client, tied to the caller's session manager.
            return (RepositoryAnnotationAccess)
                DfClient.getLocalClient().newModule(
                        m_docbase,
                        RepositoryAnnotationAccess.class.getName(),
                        sessionManager);
        }
        catch (DfException e) {
            throw new ContentException(e);
        }
    }
    
    private IDfSessionManager getSessionManager() throws ContentException {
        // Creates and stores a session manager the first time a thread asks, then sets the docbase
        // identity only if that manager lacks one, so credentials are read once per thread and
        // docbase.
        IDfSessionManager sessionManager = s_sessionManagers.get();
        if (sessionManager == null) {
            sessionManager = DfClient.getInstance().newSessionManager();
            s_sessionManagers.set(sessionManager);
        }
        if (!sessionManager.hasIdentity(m_docbase)) {
            setCredentials(sessionManager, m_docbase);
        }
        return sessionManager;
    }
    
    private void setCredentials(IDfSessionManager sessionManager, String docbase)
        throws ContentException {
        // Checked again here, so a direct call leaves an existing identity in place.
        if (!sessionManager.hasIdentity(docbase)) {
            try {
                DfcUserCredentials credentials = new DfcUserCredentials(docbase, m_properties);
                IDfLoginInfo loginInfo = new DfLoginInfo();
                loginInfo.setUser(credentials.getLogin());
                loginInfo.setPassword(credentials.getPassword());
                sessionManager.setIdentity(docbase, loginInfo);
            }
            catch (ConfigurationException e) {
                throw new ContentException(e);
            }
            catch (IOException e) {
                throw new ContentException(e);
            }
            catch (DfServiceException e) {
                throw new ContentException(e);
            }
        }
    }
    
    static private String getDocbaseFromProperties(CISProperties properties)
        throws ConfigurationException {
        ServerProperty.validate(properties);
        return ServerProperty.DOCBASE.getValue(properties);
    }
}
