/*
 * Stand-in for the entity-extraction server's client library: a session on the annotation server.
 */
package com.temis.luxid.annotation;

/**
 * A session on an annotation server.
 */
public class AnnotationSession
{
    private final NodeGroup m_defaultGroup;

    AnnotationSession(AnnotationServer server)
    {
        m_defaultGroup = new NodeGroup(server);
    }

    /**
     * Returns the group of processing nodes the session works with.
     */
    public NodeGroup getDefaultGroup()
    {
        return m_defaultGroup;
    }
}
