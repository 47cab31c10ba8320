/*
 * Stand-in for the content repository's client library: no object of an id.
 */
package com.seldevia.fc.client;



/**
 * no object of an id.
 */
public class DfIdNotFoundException extends DfObjectNotFoundException
{
    private static final long serialVersionUID = 1L;

    public DfIdNotFoundException(String message)
    {
        super(message);
    }
}
