/*
 * Holds a storage plan: whether classic assignments are enabled, plus the attribute and annotation
 * storage definitions to apply. The constructor sets every field once, and the definition getters
 * are package-private, so only this package reads them.
 */
package com.seldevia.cis.service.internal.content.analysis;

import java.util.Collection;

public class AssignerPlan {
    private final boolean m_classicAssignments;
	private final Collection<AttributeStorageDefinition> m_attributeAssignments;
	private final Collection<AnnotationStorageDefinition> m_annotations;

	public AssignerPlan(boolean classicAssignments,
                        Collection<AttributeStorageDefinition> attributeAssignments,
						Collection<AnnotationStorageDefinition> annotations) {
        m_classicAssignments = classicAssignments;
		m_attributeAssignments = attributeAssignments;
		m_annotations = annotations;
	}

	Collection<AttributeStorageDefinition> getAttributeAssignments() {
		return m_attributeAssignments;
	}

	Collection<AnnotationStorageDefinition> getAnnotations() {
		return m_annotations;
	}

    public boolean isClassicAssignmentsEnabled() {
        return m_classicAssignments;
    }
}
