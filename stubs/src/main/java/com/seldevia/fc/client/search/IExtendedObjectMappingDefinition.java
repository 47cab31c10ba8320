/*
 * Stand-in for the content repository's client library: the search mapping of an object type.
 */
package com.seldevia.fc.client.search;

import java.io.InputStream;

/**
 * How an object type is mapped for search: its query mapping and full-text mapping documents.
 */
public interface IExtendedObjectMappingDefinition
{
    String getObjectTypeName();

    InputStream getDQLMapping();

    InputStream getFullTextMapping();
}
