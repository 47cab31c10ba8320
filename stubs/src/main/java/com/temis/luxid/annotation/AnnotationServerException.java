/*
 * Stand-in for the entity-extraction server's client library: the error of an annotation request.
 */
package com.temis.luxid.annotation;

/**
 * The annotation server cannot give what was asked (an annotation plan it does not serve, for
 * example).
 */
public class AnnotationServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AnnotationServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
