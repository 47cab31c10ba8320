/*
 * Stand-in for the content repository's client library: a text that is no date.
 */
package com.seldevia.fc.client.impl.util;

/**
 * A text that none of the repository's date formats reads.
 */
public class IllegalDateValueException extends IllegalArgumentException
{
    private static final long serialVersionUID = 1L;

    public IllegalDateValueException(String message)
    {
        super(message);
    }
}
