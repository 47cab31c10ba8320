/*
 * Stand-in for the entity-extraction server's client library: the error of a server request.
 */
package com.temis.server;

/**
 * The server could not carry out a request.
 */
public class ServerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
