/*
 * Stand-in for the content repository's client library: a failure of a session, its manager or a business object service.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * a failure of a session, its manager or a business object service.
 */
public class DfServiceException extends DfException
{
    private static final long serialVersionUID = 1L;

    public DfServiceException(String message)
    {
        super(message);
    }
}
