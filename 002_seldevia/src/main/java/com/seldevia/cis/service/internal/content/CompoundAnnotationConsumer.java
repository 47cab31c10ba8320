/*
 * Fans each annotation call out to two consumers, a main one and then a secondary one, passing the
 * same document, annotations and listeners to both.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.listening.AnnotationListener;

import java.util.Collection;

class CompoundAnnotationConsumer implements AnnotationConsumer {
	
	private final AnnotationConsumer m_main;
	private final AnnotationConsumer m_secondary;
	

	/**
	 * CompoundContentUpdater builds this wrapper only when its secondary annotation consumer is
	 * non-null.
	 */
	CompoundAnnotationConsumer(AnnotationConsumer main,AnnotationConsumer secondary) {
		m_main = main;
		m_secondary = secondary;
	}

	public void consumeAnnotations(DocHandle docHandle,
			Collection<Annotation> annotations,
			Collection<AnnotationListener> annotationListeners)
			throws ContentException {
		
		// The main consumer runs first; if it throws ContentException, the secondary consumer is
		// not called for this document.
		m_main.consumeAnnotations(docHandle,annotations,annotationListeners);
		m_secondary.consumeAnnotations(docHandle,annotations,annotationListeners);
		
	}

	public void removeAnnotations(DocHandle docHandle, 
			Collection<AnnotationListener> annotationListeners)
			throws ContentException {
		
		m_main.removeAnnotations(docHandle,annotationListeners);
		m_secondary.removeAnnotations(docHandle,annotationListeners);
		
	}
	

}
