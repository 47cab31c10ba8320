package com.seldevia.cis.service.internal.content.annotation;

import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * Exception thrown when an annotation type configuration fails
 */
public class AnnotationTypeException extends ConfigurationException {
    /**
     * Constructor.
     * 
     * @param msg the error message
     */
    public AnnotationTypeException(final String msg) {
        // Carries a message only; no underlying cause is attached.
        super(msg);
    }
}
