/*
 * Stand-in for the content repository's client library: a folder the query builder searches.
 */
package com.seldevia.fc.client.qb;

/**
 * A folder to search, by path (type DC_PATH) or by id (DC_FOLDERID), with or without the folders
 * below it.
 */
public interface IDfQueryLocation
{
    String getLocationType();

    void setLocationType(String type);

    String getPath();

    void setPath(String path);

    String getObjectId();

    void setObjectId(String id);

    boolean isDescend();

    void setDescend(boolean descend);
}
