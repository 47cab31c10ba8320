package com.seldevia.cis.service.internal.content.annotation;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.listening.AnnotationListener;

import java.util.Collection;

/**
 * Contract for attaching analysis annotations to a document and for clearing them. Each call also
 * receives the annotation listeners. Failures are reported as ContentException.
 */
public interface AnnotationConsumer {
    /**
     * Processes the annotations and attaches them to a docHandle.
     * 
     * @param docHandle the doc handle
     * @param annotations the annotations
     * @param annotationListeners annotation listeners
     * @throws ContentException on error
     */
    void consumeAnnotations(DocHandle docHandle, Collection<Annotation> annotations, Collection<AnnotationListener> annotationListeners) throws ContentException;

    /** Removes all existing annotations
     * @param docHandle the doc handle
     * @param annotationListeners annotation listeners
     * @throws ContentException on error
     */
    void removeAnnotations(DocHandle docHandle, Collection<AnnotationListener> annotationListeners) throws ContentException;
}
