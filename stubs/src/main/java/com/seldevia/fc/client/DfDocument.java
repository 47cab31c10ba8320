/*
 * Stand-in for the content repository's client library: a document.
 */
package com.seldevia.fc.client;

/**
 * A document.
 */
public class DfDocument extends DfSysObject implements IDfDocument
{
    public DfDocument()
    {
    }
}
