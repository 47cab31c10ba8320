/*
 * Stand-in for the content repository's client library: a relation between two objects.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A relation of a parent and a child object.
 */
public interface IDfRelation extends IDfPersistentObject
{
    void setRelationName(String name) throws DfException;

    void setParentId(IDfId id) throws DfException;

    void setChildId(IDfId id) throws DfException;

    void setPermanentLink(boolean permanent) throws DfException;
}
