/*
 * Stand-in for the content repository's client library: a value an attribute can't hold.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * a value an attribute can't hold.
 */
public class DfAttributeValueException extends DfException
{
    private static final long serialVersionUID = 1L;

    public DfAttributeValueException(String message)
    {
        super(message);
    }
}
