/*
 * Holds a category assign manager, an annotation consumer, an attribute assignment consumer and a
 * table status keeper, all built over one session factory, and exposes them through getters.
 * initialize starts the session factory only if it is not yet initialized and remembers that it
 * did, so deInitialize stops the factory only in that case. The status keeper starts after the
 * factory and stops before it.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;

class DfcContentUpdater implements ContentUpdater {

    private final DfcContentSessionFactory m_sessionFactory;
    private final CategoryAssignManager m_assignManager;
    private final AnnotationConsumer m_annotationConsumer;
    private final AttributeAssignmentConsumer m_attributeAssigner;
    private final DfcTableStatusKeeper m_statusKeeper;
    private boolean m_initialized;
    /**
     * True when this updater started the session factory and is therefore the one that stops it.
     */
    private boolean m_initializeSessionFactoryResponsibility;
    
    DfcContentUpdater(DfcContentSessionFactory sessionFactory)
        throws ContentException {
        m_sessionFactory = sessionFactory;
        m_assignManager = new DfcCategoryAssignManager(sessionFactory);
        m_annotationConsumer = new DfcAnnotationConsumer(sessionFactory);
        m_attributeAssigner = new DfcAttributeAssignmentConsumer(sessionFactory);
        m_statusKeeper = new DfcTableStatusKeeper(sessionFactory);
    }
    
    public void initialize() {
        assert !m_initialized;
        // When DfcContentFactory.initialize has already started a shared factory, this branch is
        // skipped and stopping the factory stays with that owner.
        if (!m_sessionFactory.isInitialized()) {
            m_sessionFactory.initialize();
            m_initializeSessionFactoryResponsibility = true;
        }
        m_statusKeeper.initialize();
        m_initialized = true;
    }
    
    public void deInitialize() {
        assert m_initialized;
        m_statusKeeper.deInitialize();
        // Stopping a factory this updater did not start would stop it under its owner, or trip the
        // factory's assert if it were already stopped.
        if (m_initializeSessionFactoryResponsibility) {
            m_sessionFactory.deInitialize();
        }
        m_initialized = false;
    }

    public CategoryAssignManager getCategoryAssignManager() {
        return m_assignManager;
    }
    
    public AnnotationConsumer getAnnotationConsumer() {
        return m_annotationConsumer;
    }

    public AttributeAssignmentConsumer getExtractedMetadataConsumer() {
        return m_attributeAssigner;
    }

    public StatusKeeper getStatusKeeper() {
        return m_statusKeeper;
    }
}
