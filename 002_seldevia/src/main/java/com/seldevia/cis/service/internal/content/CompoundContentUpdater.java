/*
 * Wraps a ContentUpdater and adds optional secondary consumers for category assignments,
 * annotations and extracted metadata. The constructor resolves each of the three once. With no
 * secondary it keeps the wrapped updater's own object; otherwise it builds a Compound wrapper that
 * calls the updater's object first and the secondary second. Lifecycle calls and the status keeper
 * go straight to the wrapped updater.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;

public class CompoundContentUpdater implements ContentUpdater {
	
	private final ContentUpdater m_updater;
	
	private final CategoryAssignManager m_assignManager;
	private final AnnotationConsumer m_annotationConsumer;
	private final AttributeAssignmentConsumer m_attributeAssignmentConsumer;

	public CompoundContentUpdater(ContentUpdater updater, CategoryAssignManager secondaryAssignManager,
			AnnotationConsumer secondaryAnnotationConsumer, AttributeAssignmentConsumer secondaryMetadataConsumer) {
		
		m_updater = updater;
		
		// Each secondary is checked on its own: passing null for the manager and metadata but a
		// real annotation consumer wraps only the annotation consumer and leaves the other two
		// exactly as the updater returns them.
		if (secondaryAssignManager == null)
			m_assignManager = updater.getCategoryAssignManager();
		else
			m_assignManager = new CompoundCategoryAssignManager(
					updater.getCategoryAssignManager(),secondaryAssignManager);
		
		if (secondaryAnnotationConsumer == null)
			m_annotationConsumer = updater.getAnnotationConsumer();
		else
			m_annotationConsumer = new CompoundAnnotationConsumer(
					updater.getAnnotationConsumer(),secondaryAnnotationConsumer);
		
		if (secondaryMetadataConsumer == null)
			m_attributeAssignmentConsumer = updater.getExtractedMetadataConsumer();
		else
			m_attributeAssignmentConsumer = new CompoundAttributeAssignmentConsumer(
					updater.getExtractedMetadataConsumer(),secondaryMetadataConsumer);
		
	}
	
	public void initialize() {
		m_updater.initialize();
	}

	public void deInitialize() {
		m_updater.deInitialize();
	}

	public CategoryAssignManager getCategoryAssignManager() {
		return m_assignManager;
	}

	public AnnotationConsumer getAnnotationConsumer() {
		return m_annotationConsumer;
	}

	public AttributeAssignmentConsumer getExtractedMetadataConsumer() {
		return m_attributeAssignmentConsumer;
	}

	public StatusKeeper getStatusKeeper() {
		return m_updater.getStatusKeeper();
	}

}
