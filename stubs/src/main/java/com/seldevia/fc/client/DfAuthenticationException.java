/*
 * Stand-in for the content repository's client library: a login that the docbase refused.
 */
package com.seldevia.fc.client;



/**
 * a login that the docbase refused.
 */
public class DfAuthenticationException extends DfServiceException
{
    private static final long serialVersionUID = 1L;

    public DfAuthenticationException(String message)
    {
        super(message);
    }
}
