/*
 * Stand-in for the content repository's client library: a full-text export in progress.
 */
package com.seldevia.fc.client.fulltext.internal;

import org.w3c.dom.Document;

import com.seldevia.fc.common.DfException;

/**
 * The document being exported, handed to customExportForIndexing of the object and its aspects.
 */
public interface IDfFtExportContext
{
    Document getDocument() throws DfException;
}
