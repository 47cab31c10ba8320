/*
 * Stand-in for the content repository's client library: an object that does not exist.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * an object that does not exist.
 */
public class DfObjectNotFoundException extends DfException
{
    private static final long serialVersionUID = 1L;

    public DfObjectNotFoundException(String message)
    {
        super(message);
    }
}
