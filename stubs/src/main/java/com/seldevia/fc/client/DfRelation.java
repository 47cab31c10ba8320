/*
 * Stand-in for the content repository's client library: a relation between two objects.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A relation of a parent and a child object (dm_relation).
 */
public class DfRelation extends DfPersistentObject implements IDfRelation
{
    public DfRelation()
    {
    }

    public void setRelationName(String name) throws DfException
    {
        setString("relation_name", name);
    }

    public void setParentId(IDfId id) throws DfException
    {
        setId("parent_id", id);
    }

    public void setChildId(IDfId id) throws DfException
    {
        setId("child_id", id);
    }

    public void setPermanentLink(boolean permanent) throws DfException
    {
        setBoolean("permanent_link", permanent);
    }
}
