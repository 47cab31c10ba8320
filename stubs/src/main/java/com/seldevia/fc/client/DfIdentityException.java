/*
 * Stand-in for the content repository's client library: no usable identity for a docbase.
 */
package com.seldevia.fc.client;



/**
 * no usable identity for a docbase.
 */
public class DfIdentityException extends DfServiceException
{
    private static final long serialVersionUID = 1L;

    public DfIdentityException(String message)
    {
        super(message);
    }
}
