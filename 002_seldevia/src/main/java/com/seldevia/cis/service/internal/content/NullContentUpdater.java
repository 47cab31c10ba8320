/*
 * Implements ContentUpdater by creating one instance of each Null-prefixed collaborator with the
 * updater and returning that same instance from the matching getter on every call. initialize and
 * deInitialize are empty, so they impose no call order and the getters work before or after them.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.annotation.NullAnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.attribute.NullAttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.classification.NullCategoryAssignManager;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;

public class NullContentUpdater implements ContentUpdater {
    private final CategoryAssignManager m_assignManager = new NullCategoryAssignManager();
    private final AnnotationConsumer m_annotationConsumer =
        new NullAnnotationConsumer();
    private final AttributeAssignmentConsumer m_attributeAssignmentConsumer =
        new NullAttributeAssignmentConsumer();
    private final StatusKeeper m_statusKeeper = new NullStatusKeeper();

    /**
     * No setup is needed here because all four collaborators are built by field initializers when
     * the object is constructed.
     */
    public void initialize() { /*noop*/ }

    public void deInitialize() { /*noop*/ }

    public CategoryAssignManager getCategoryAssignManager() {
        return m_assignManager;
    }

    public AnnotationConsumer getAnnotationConsumer() {
        return m_annotationConsumer;
    }

    /**
     * The extracted-metadata getter returns the attribute-assignment consumer; both names refer to
     * the same field.
     */
    public AttributeAssignmentConsumer getExtractedMetadataConsumer() {
        return m_attributeAssignmentConsumer;
    }

    public StatusKeeper getStatusKeeper() {
        return m_statusKeeper;
    }
}
