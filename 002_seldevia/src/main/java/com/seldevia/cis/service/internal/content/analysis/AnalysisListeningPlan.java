/*
 * Holds the annotation listeners for an analysis in one final field; the constructor keeps the
 * given collection reference, and the getter returns that same collection.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.listening.AnnotationListener;

import java.util.Collection;

public class AnalysisListeningPlan {
    private final Collection<AnnotationListener> m_annotationListeners;

    public AnalysisListeningPlan(Collection<AnnotationListener> annotationListeners) {
        m_annotationListeners = annotationListeners;
    }

    public Collection<AnnotationListener> getAnnotationListeners() {
        return m_annotationListeners;
    }
}
