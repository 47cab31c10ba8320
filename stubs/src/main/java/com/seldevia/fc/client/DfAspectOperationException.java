/*
 * Stand-in for the content repository's client library: an aspect that can't be attached.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * an aspect that can't be attached.
 */
public class DfAspectOperationException extends DfException
{
    private static final long serialVersionUID = 1L;

    public DfAspectOperationException(String message)
    {
        super(message);
    }
}
