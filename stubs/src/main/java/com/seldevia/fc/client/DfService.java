/*
 * Stand-in for the content repository's client library: a business object service.
 */
package com.seldevia.fc.client;

/**
 * A service that IDfClient.newService makes by its registered name, with the caller's session
 * manager.
 */
public abstract class DfService implements IDfBusinessObject
{
    private IDfSessionManager m_sessionManager;

    public DfService()
    {
    }

    final void setSessionManager(IDfSessionManager sessionManager)
    {
        m_sessionManager = sessionManager;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    /**
     * Called when the service is no longer used; it holds nothing to free.
     */
    public void cleanupResources() throws DfServiceException
    {
    }
}
