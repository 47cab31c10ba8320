package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Mechanism to keep sessions alive by pinging them regularly.
 */
class DfcSessionPinger implements Runnable
{
    /** Ping frequency: 5 minutes. */
    private static final long PING_INTERVAL = 300000L;

    /** Simple query used to ping sessions. */
    private static final String DUMMY_QUERY = "SELECT r_object_id FROM dm_sysobject WHERE r_object_id=''";

    /** IDfSession objects to ping regularly. */
    private final Collection<IDfSession> m_sessions;

    /** This object's management thread. */
    private Thread m_thread;

    /** Whether the thread is running or stopping. */
    private boolean m_run;

    /**
     * Default constructor.
     */
    DfcSessionPinger()
    {
        m_sessions = new HashSet();
    }

    /**
     * Starts this component.
     */
    void start()
    {
        // start must be called once; the assert catches a second start when assertions are
        // enabled.
        synchronized (this)
        {
            assert !m_run;
            m_run = true;
        }
        m_thread = new Thread(this, "Session pinger");
        m_thread.start();
    }

    /**
     * Stops this component.
     * The spawned thread will be joined to.
     */
    void stop()
    {
        // Set run flag
        synchronized (this)
        {
            if (!m_run)
            {
                return;
            }
            m_run = false;
            // Wakes the wait in run, so stop does not have to sit out the rest of the five-minute
            // interval.
            notify();
        }

        // Join the pinger thread
        try
        {
            // Joined outside the lock, because the pinger needs this monitor to leave wait and
            // finish its loop.
            m_thread.join();
        }
        catch (InterruptedException e)
        {
            Logger.logError(this, "Stopper thread interrupted", e);
        }

        // Release all session references
        synchronized (this)
        {
            // Cleared after the join, so no ping round runs on the emptied set.
            m_sessions.clear();
        }
    }

    /**
     * Adds a session to the list of sessions to ping regularly.
     *
     * @param session A session that just had been created.
     */
    synchronized void addSession(IDfSession session)
    {
        m_sessions.add(session);
    }

    /**
     * Removes a session from the list of sessions to ping regularly.
     *
     * @param session A session that just had been closed.
     */
    synchronized void removeSession(IDfSession session)
    {
        boolean found = m_sessions.remove(session);
        if (!found)
        {
            Logger.logWarn(this, "Session not found for removal: " + session);
        }
    }

    /**
     * Called by the internal thread.
     */
    public void run()
    {
        while (m_run)
        {
            synchronized (this)
            {
                // Pings under this object's lock, so addSession and removeSession wait for the
                // round to end and never modify the set during iteration.
                doPing();
                if (!m_run)
                {
                    return;
                }
                try
                {
                    // wait releases the lock, letting sessions be added or removed and stop notify
                    // during the interval.
                    wait(PING_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    Logger.logError(this, "Pinger thread interrupted", e);
                    return;
                }
            }
        }
    }

    /**
     * Effectively pings sessions' repositories.
     */
    private void doPing()
    {
        Iterator<IDfSession> iterator = m_sessions.iterator();
        while (m_run && iterator.hasNext())
        {
            try
            {
                IDfSession session = iterator.next();
                IDfQuery query = new DfQuery(DUMMY_QUERY);
                IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
                collection.close();
            }
            catch (DfException e)
            {
                // A session whose ping fails is dropped and not pinged again. A later
                // removeSession for it only logs a warning.
                iterator.remove();
                Logger.logError(this, "Error sending ping", e);
            }
        }
    }
}
