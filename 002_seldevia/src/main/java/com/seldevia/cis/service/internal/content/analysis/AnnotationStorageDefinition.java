/*
 * Turns the analysis results picked by the inherited filters into annotations of one fixed type,
 * one per selected result, added to the caller's collection.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.yvv.analysis.AnalysisResult;

import java.util.Collection;

class AnnotationStorageDefinition extends StorageDefinition {
	private final String m_type;

	AnnotationStorageDefinition(String type, Collection<AnalysisResultFilter> inputs) {
		super(inputs);

		assert type != null;
		m_type = type;
	}

	/**
	 * When no filter matches, nothing is added to the collection.
	 */
	void createAnnotations(DocAnalysisResult result, Collection<Annotation> annotations) {
		Collection<AnalysisResult> selected = selectResults(result);
		for (AnalysisResult ar : selected) {
			Annotation annotation = new Annotation(m_type, ar);
			annotations.add(annotation);
		}
	}
}
