/*
 * Bundles the targets that receive processing results (category assignments, annotations and
 * extracted metadata) plus a status keeper, with initialize and deInitialize as lifecycle calls.
 * CompoundContentUpdater wraps one to add secondary targets.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;

public interface ContentUpdater {

	public void initialize();
	public void deInitialize();

	public CategoryAssignManager getCategoryAssignManager();
	public AnnotationConsumer getAnnotationConsumer();
	public AttributeAssignmentConsumer getExtractedMetadataConsumer();
	public StatusKeeper getStatusKeeper();

}
