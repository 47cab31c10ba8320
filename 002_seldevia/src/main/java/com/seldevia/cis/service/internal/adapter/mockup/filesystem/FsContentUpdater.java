/*
 * Holds the four services a content update needs: a category assign manager, an annotation
 * consumer, an attribute consumer and a status keeper. Its getters hand each one out unchanged.
 * Either constructor fixes the four for the lifetime of the object, and initialize and
 * deInitialize do nothing.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;

class FsContentUpdater implements ContentUpdater {

    private final CategoryAssignManager m_assignManager;
    private final AnnotationConsumer m_annotationConsumer;
    private final AttributeAssignmentConsumer m_attributeAssignmentConsumer;
    private final StatusKeeper m_statusKeeper;

    FsContentUpdater(boolean writeCatAssign) {
        // A null assignment directory makes java.io.File resolve each assignment file name on its
        // own, relative to the working directory, when writeCatAssign is true.
        m_assignManager = new FsCategoryAssignManager(writeCatAssign, null);
        m_annotationConsumer = new FsAnnotationConsumer();
        m_attributeAssignmentConsumer = new FsAttributeAssignmentConsumer();
        m_statusKeeper = new NullStatusKeeper();
    }

    FsContentUpdater(CategoryAssignManager assignManager, AnnotationConsumer entityConsumer
            ,AttributeAssignmentConsumer attributeAssignmentConsumer, StatusKeeper statusKeeper)
    {
        // Arguments are stored without null checks, so a null service is only discovered when a
        // caller uses it.
        m_assignManager = assignManager;
        m_annotationConsumer = entityConsumer;
        m_attributeAssignmentConsumer = attributeAssignmentConsumer;
        m_statusKeeper = statusKeeper;
    }

    public void initialize() {
        // nothing
    }

    public void deInitialize() {
        // nothing
    }

    public CategoryAssignManager getCategoryAssignManager() {
        return m_assignManager;
    }

    public AnnotationConsumer getAnnotationConsumer() {
        return m_annotationConsumer;
    }

    public AttributeAssignmentConsumer getExtractedMetadataConsumer()
    {
        return m_attributeAssignmentConsumer;
    }

    public StatusKeeper getStatusKeeper() {
        return m_statusKeeper;
    }
}
