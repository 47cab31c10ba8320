/*
 * Carries out the factory interface by passing each request, together with the content factory
 * given at construction, to the matching static builder in DfcAttributeProcessingConfiguration.
 * Nothing is cached, so every call reads the configuration files from the repository again through
 * the caller's session.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.AttributeProcessingConfiguration;
import com.seldevia.cis.service.internal.content.AttributeProcessingConfigurationFactory;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;

/**
 * DFC-specific implementation of attribute processing configuration factory.
 */
class DfcAttributeProcessingConfigurationFactory
    implements AttributeProcessingConfigurationFactory {
    
    /**
     * The content factory is kept for every later call, because the builders need it to find the
     * root admin path.
     */
    DfcAttributeProcessingConfigurationFactory(DfcContentFactory contentFactory) {
        m_contentFactory = contentFactory;
    }

    /**
     * Uses the docset-specific file named from the docset's type id and name.
     */
    public AttributeProcessingConfiguration getDocsetConfig(
        DocSetExecution docset,
        ContentSession session)
    throws ContentException {
            return DfcAttributeProcessingConfiguration.getDocsetConfig(
                docset,
                session,
                m_contentFactory);
    }
    
    public AttributeProcessingConfiguration getQueueConfig(ContentSession session)
    throws ContentException {
            return DfcAttributeProcessingConfiguration.getQueueConfig(
                session,
                m_contentFactory);
    }
    
    public AttributeProcessingConfiguration getInteractiveProcessingConfig(ContentSession session)
        throws ContentException {
        return DfcAttributeProcessingConfiguration.getInteractiveProcessingConfig(
            session,
            m_contentFactory);
    }
    
    private final DfcContentFactory m_contentFactory;
}
