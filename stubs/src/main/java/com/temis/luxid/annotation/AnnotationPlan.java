/*
 * Stand-in for the entity-extraction server's client library: an annotation plan of the server.
 */
package com.temis.luxid.annotation;

/**
 * An annotation plan: a chain of annotators that the server runs as one service.
 */
public class AnnotationPlan
{
    private final AnnotationService m_service;

    AnnotationPlan(String name)
    {
        m_service = new AnnotationService(name);
    }

    public AnnotationService getAnnotationService()
    {
        return m_service;
    }
}
