/*
 * Stand-in for the content repository's client library: an object id.
 */
package com.seldevia.fc.common;

/**
 * A repository object id: 16 hex digits whose first two give the object's type tag.
 */
public interface IDfId
{
    /** type tag of a cabinet */
    int DM_CABINET = 0x0c;
    /** type tag of a folder */
    int DM_FOLDER = 0x0b;

    String getId();

    int getTypePart();

    boolean isNull();

    boolean isObjectId();

    boolean equals(IDfId id);

    int compareTo(IDfId id);
}
