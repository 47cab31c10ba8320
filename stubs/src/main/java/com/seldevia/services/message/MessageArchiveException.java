/*
 * Stand-in for the content repository's client library (message archive service): a failure reading an archived message.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * A failure reading an archived message.
 */
public class MessageArchiveException extends DfException
{
    private static final long serialVersionUID = 1L;

    public MessageArchiveException(String message)
    {
        super(message);
    }
}
