/*
 * Stand-in for the content repository's client library: where a full-text export puts content.
 */
package com.seldevia.fc.client.fulltext.internal;

/**
 * Where a full-text export writes the content files it refers to.
 */
public interface IDfFtFileStoreMap
{
    /**
     * @return the folder of the exported content files
     */
    String getLocalPath();
}
