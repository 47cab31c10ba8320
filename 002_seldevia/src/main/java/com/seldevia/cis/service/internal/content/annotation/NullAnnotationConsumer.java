/*
 * Implements both AnnotationConsumer operations as empty methods, so the annotations passed in are
 * never attached or removed and the listeners are never called.
 */
package com.seldevia.cis.service.internal.content.annotation;

import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.listening.AnnotationListener;

import java.util.Collection;

/**
 * An AnnotationConsumer that doesn't do anything.
 * For internal use only.
 */
public class NullAnnotationConsumer implements AnnotationConsumer {
    public void consumeAnnotations(DocHandle docHandle, Collection<Annotation> annotations, Collection<AnnotationListener> annotationListeners) {        
    }

    public void removeAnnotations(DocHandle docHandle, Collection<AnnotationListener> annotationListeners) {
    }
}
