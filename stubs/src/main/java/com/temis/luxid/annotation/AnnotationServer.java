/*
 * Stand-in for the entity-extraction server's client library: a connected annotation server.
 */
package com.temis.luxid.annotation;

import java.rmi.RemoteException;

import com.temis.security.license.GracePeriodException;
import com.temis.server.ServerException;

/**
 * A connected annotation server. Its annotation plans are Vinci services, found through the Vinci
 * naming service (VNS) at {@link #getVNSHost()} and {@link #getVNSPort()}.
 */
public class AnnotationServer
{
    private final String m_host;
    private final int m_vnsPort;

    AnnotationServer(String host, int vnsPort)
    {
        m_host = host;
        m_vnsPort = vnsPort;
    }

    /**
     * Opens a session on the server.
     */
    public AnnotationSession newSession() throws ServerException, GracePeriodException, RemoteException
    {
        return new AnnotationSession(this);
    }

    public String getVNSHost()
    {
        return m_host;
    }

    public int getVNSPort()
    {
        return m_vnsPort;
    }
}
