/*
 * Stand-in for the entity-extraction server's client library: the licence error of the server.
 */
package com.temis.security;

/**
 * The server's licence refuses the request (it has expired, for example).
 */
public class SecurityException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
