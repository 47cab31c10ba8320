/*
 * Stand-in for the entity-extraction server's client library: the notice that the server's
 * licence runs in its grace period.
 */
package com.temis.security.license;

/**
 * Thrown by a request that succeeded while the licence runs in its grace period. The object the
 * request made travels with it.
 */
public class GracePeriodException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final transient Object m_remoteObject;

    public GracePeriodException(String message, Object remoteObject)
    {
        super(message);
        m_remoteObject = remoteObject;
    }

    /**
     * Returns the object the request made.
     */
    public Object getRemoteObject()
    {
        return m_remoteObject;
    }
}
