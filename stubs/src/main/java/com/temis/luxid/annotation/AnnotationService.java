/*
 * Stand-in for the entity-extraction server's client library: the service that runs an
 * annotation plan.
 */
package com.temis.luxid.annotation;

import org.apache.uima.UIMAFramework;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.resource.URISpecifier;

/**
 * The Vinci service that runs an annotation plan, under the plan's name.
 */
public class AnnotationService
{
    /** The protocol of a Vinci service in a UIMA URI specifier. */
    private static final String VINCI_PROTOCOL = "Vinci";

    private final String m_name;

    AnnotationService(String name)
    {
        m_name = name;
    }

    /**
     * Returns the UIMA description of the service: a Vinci analysis engine found by its name.
     */
    public ResourceSpecifier getDescription()
    {
        URISpecifier description = UIMAFramework.getResourceSpecifierFactory().createURISpecifier();
        description.setResourceType(URISpecifier.RESOURCE_TYPE_ANALYSIS_ENGINE);
        description.setProtocol(VINCI_PROTOCOL);
        description.setUri(m_name);
        return description;
    }
}
