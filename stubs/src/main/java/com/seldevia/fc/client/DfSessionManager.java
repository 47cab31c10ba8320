/*
 * Stand-in for the content repository's client library: hands out sessions per docbase.
 */
package com.seldevia.fc.client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * Holds an identity per docbase and one shared session per docbase: getSession hands out that
 * session (logging in on first use) and release gives it back; it stays open for the next
 * getSession. A transaction of the manager is the transaction of its shared sessions. newSession
 * opens a separate session that release closes.
 */
final class DfSessionManager implements IDfSessionManager
{
    private final Map<String, IDfLoginInfo> m_identities = new HashMap<String, IDfLoginInfo>();
    private final Map<String, DfSession> m_shared = new HashMap<String, DfSession>();
    private final Set<DfSession> m_private = new HashSet<DfSession>();
    private boolean m_transaction;

    public synchronized void setIdentity(String docbase, IDfLoginInfo loginInfo) throws DfServiceException
    {
        if (docbase == null || loginInfo == null)
        {
            throw new DfServiceException("DM_SESSION_E_BAD_IDENTITY: a docbase and a login are needed");
        }
        DfLoginInfo copy = new DfLoginInfo();
        copy.setUser(loginInfo.getUser());
        copy.setPassword(loginInfo.getPassword());
        m_identities.put(docbase, copy);
    }

    public synchronized boolean hasIdentity(String docbase)
    {
        return m_identities.containsKey(docbase);
    }

    public void authenticate(String docbase) throws DfException
    {
        DfSession session = open(docbase);
        session.disconnect();
    }

    public synchronized IDfSession getSession(String docbase) throws DfServiceException
    {
        DfSession session = m_shared.get(docbase);
        if (session != null)
        {
            try
            {
                // a docbase whose place changed (a fresh repository of a test) gets a new session
                if (session.isConnected() && session.docbase() == Docbase.get(docbase))
                {
                    return session;
                }
            }
            catch (DfException e)
            {
                // open a new one below
            }
        }
        session = open(docbase);
        if (m_transaction)
        {
            try
            {
                session.beginTrans();
            }
            catch (DfException e)
            {
                throw new DfServiceException("Cannot begin the transaction: " + e.getMessage());
            }
        }
        m_shared.put(docbase, session);
        return session;
    }

    public synchronized IDfSession newSession(String docbase) throws DfException
    {
        DfSession session = open(docbase);
        m_private.add(session);
        return session;
    }

    private synchronized DfSession open(String docbase) throws DfServiceException
    {
        IDfLoginInfo login = m_identities.get(docbase);
        if (login == null)
        {
            login = m_identities.get("*");
        }
        if (login == null)
        {
            throw new DfIdentityException("DM_SESSION_E_NO_IDENTITY: no identity for the docbase " + docbase);
        }
        Docbase db = Docbase.get(docbase);
        Connection c = null;
        try
        {
            c = db.connect();
            db.authenticate(c, login.getUser(), login.getPassword());
            DfSession session = new DfSession(db, this, login.getUser(), c);
            if (com.seldevia.fc.client.impl.StandInSettings.get().getString("dfc.user." + login.getUser() + ".password", null) != null)
            {
                session.ensureUser(login.getUser());
            }
            return session;
        }
        catch (SQLException | DfException e)
        {
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (SQLException ignored)
                {
                    // reported below
                }
            }
            if (e instanceof DfServiceException)
            {
                throw (DfServiceException) e;
            }
            DfServiceException se = new DfServiceException("Cannot open a session with " + docbase + ": " + e.getMessage());
            se.initCause(e);
            throw se;
        }
    }

    public synchronized void release(IDfSession session)
    {
        if (session instanceof DfSession && m_private.remove(session))
        {
            try
            {
                session.disconnect();
            }
            catch (DfException e)
            {
                // nothing more to release
            }
        }
    }

    synchronized void forget(DfSession session)
    {
        m_private.remove(session);
        m_shared.values().remove(session);
    }

    public synchronized void beginTransaction() throws DfServiceException
    {
        if (m_transaction)
        {
            throw new DfServiceException("DM_SESSION_E_TRANSACTION_ACTIVE: a transaction is already active");
        }
        m_transaction = true;
        try
        {
            for (DfSession s : m_shared.values())
            {
                if (!s.isTransactionActive())
                {
                    s.beginTrans();
                }
            }
        }
        catch (DfException e)
        {
            throw new DfServiceException("Cannot begin the transaction: " + e.getMessage());
        }
    }

    public synchronized void commitTransaction() throws DfServiceException
    {
        end(true);
    }

    public synchronized void abortTransaction() throws DfServiceException
    {
        end(false);
    }

    private void end(boolean commit) throws DfServiceException
    {
        if (!m_transaction)
        {
            throw new DfServiceException("DM_SESSION_E_NO_TRANSACTION: no transaction is active");
        }
        m_transaction = false;
        DfException failure = null;
        for (DfSession s : m_shared.values())
        {
            try
            {
                if (s.isTransactionActive())
                {
                    if (commit)
                    {
                        s.commitTrans();
                    }
                    else
                    {
                        s.abortTrans();
                    }
                }
            }
            catch (DfException e)
            {
                failure = failure == null ? e : failure;
            }
        }
        if (failure != null)
        {
            DfServiceException se = new DfServiceException("Cannot end the transaction: " + failure.getMessage());
            se.initCause(failure);
            throw se;
        }
    }

    public synchronized boolean isTransactionActive() throws DfServiceException
    {
        return m_transaction;
    }
}
