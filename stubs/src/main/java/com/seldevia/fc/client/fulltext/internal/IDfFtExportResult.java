/*
 * Stand-in for the content repository's client library: the result of a full-text export.
 */
package com.seldevia.fc.client.fulltext.internal;

import org.w3c.dom.Document;

/**
 * The document a full-text export made of an object.
 */
public interface IDfFtExportResult
{
    Document getDocument();
}
