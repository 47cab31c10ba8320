/*
 * Wraps one repository session and ties it to the thread that created it. getIDfSession, release
 * and setLongRun all assert that they run on that thread, and the first two also log an error when
 * they do not. A session marked long-running stays registered with the shared pinger until it is
 * unmarked or released, and release hands the session back to its own session manager.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

class DfcContentSession implements ContentSession {

    private final IDfSession m_session;
    private final DfcSessionPinger m_pinger;
    private final Thread m_executionThread;
    /**
     * Tracks whether the session is currently registered with the pinger, so add and remove calls
     * stay paired.
     */
    private boolean m_longRun;
    
    DfcContentSession(IDfSession session, DfcSessionPinger pinger) {
        assert session != null;
        m_session = session;
        m_pinger = pinger;
        m_executionThread = Thread.currentThread();
    }
    
    IDfSession getIDfSession() {
    	// The log line records a thread mismatch even when assertions are disabled and the assert
    	// below does nothing.
    	if(Thread.currentThread() != m_executionThread) Logger.logError(this,"getIDfSession: Wrong execution thread (expected " + m_executionThread + " but found " +  Thread.currentThread()  + ")");
        assert Thread.currentThread() == m_executionThread :
            "Wrong execution thread (expected " +
                m_executionThread + " but found " + Thread.currentThread() + ")";
        return m_session;
    }
    
    public void release() {
    	if(Thread.currentThread() != m_executionThread) Logger.logError(this,"release: Wrong execution thread (expected " + m_executionThread + " but found " +  Thread.currentThread()  + ")");
        assert Thread.currentThread() == m_executionThread :
            "Wrong execution thread (expected " +
                m_executionThread + " but found " + Thread.currentThread() + ")";
        // Unregisters from the pinger before giving the session back, so the pinger does not keep
        // a released session.
        if (m_longRun) {
            m_pinger.removeSession(m_session);
        }
        IDfSessionManager manager = m_session.getSessionManager();
        manager.release(m_session);
    }
    
    @Override
    public void setLongRun(boolean longRun) {
    	assert Thread.currentThread() == m_executionThread :
    		"Wrong execution thread (expected " +
    		m_executionThread + " but found " + Thread.currentThread() + ")";
    	// Only a change of state reaches the pinger: setting true twice adds the session once, and
    	// setting false on a session that is not long-running does nothing.
    	if (!m_longRun && longRun) {
    		m_longRun = true;
    		m_pinger.addSession(m_session);
    	}
    	else if (m_longRun && !longRun) {
    		m_longRun = false;
    		m_pinger.removeSession(m_session);
    	}
    }

    static IDfSession extractIDfSession(ContentSession session) {
        return ((DfcContentSession)session).getIDfSession();
    }
}
