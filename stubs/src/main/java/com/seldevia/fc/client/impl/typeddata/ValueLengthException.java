/*
 * Stand-in for the content repository's client library: a value longer than its attribute allows.
 */
package com.seldevia.fc.client.impl.typeddata;

import com.seldevia.fc.client.DfAttributeValueException;

/**
 * A string value longer than the length of its attribute.
 */
public class ValueLengthException extends DfAttributeValueException
{
    private static final long serialVersionUID = 1L;

    public ValueLengthException(String message)
    {
        super(message);
    }
}
