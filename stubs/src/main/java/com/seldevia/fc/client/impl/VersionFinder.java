/*
 * Stand-in for the content repository's client library: reports the client library's version.
 */
package com.seldevia.fc.client.impl;

/**
 * The version of the client library.
 */
public final class VersionFinder
{
    private VersionFinder()
    {
    }

    /**
     * @return the version string of this (stand-in) client library
     */
    public static String getDFCVersion()
    {
        return "7.0 (stand-in)";
    }
}
