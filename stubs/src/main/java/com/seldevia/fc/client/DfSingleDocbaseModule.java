/*
 * Stand-in for the content repository's client library: a module working with one docbase.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A module bound to a docbase and a session manager; IDfClient.newModule calls init.
 */
public class DfSingleDocbaseModule implements IDfModule
{
    private IDfSessionManager m_sessionManager;
    private String m_docbase;

    public DfSingleDocbaseModule()
    {
    }

    public void init(IDfSessionManager sessionManager, String docbase) throws DfException
    {
        m_sessionManager = sessionManager;
        m_docbase = docbase;
    }

    public IDfSessionManager getSessionManager()
    {
        return m_sessionManager;
    }

    public String getDocbaseName()
    {
        return m_docbase;
    }

    /**
     * @return a session of the module's session manager with its docbase
     */
    public IDfSession getSession() throws DfException
    {
        if (m_sessionManager == null)
        {
            throw new DfServiceException("The module " + getClass().getName() + " has no session manager");
        }
        return m_sessionManager.getSession(m_docbase);
    }

    public void releaseSession(IDfSession session)
    {
        m_sessionManager.release(session);
    }
}
