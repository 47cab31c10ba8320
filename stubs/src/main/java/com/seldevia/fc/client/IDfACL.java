/*
 * Stand-in for the content repository's client library: an access control list.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * An ACL: named permits of accessors (users, groups, dm_owner, dm_world). The stand-in keeps ACLs
 * but checks no permissions.
 */
public interface IDfACL extends IDfPersistentObject
{
    void setObjectName(String name) throws DfException;

    void setDomain(String domain) throws DfException;

    void setDescription(String description) throws DfException;

    void setACLClass(int aclClass) throws DfException;

    /**
     * Gives an accessor a permit (replacing an earlier one).
     */
    void grant(String accessorName, int permit, String extendedPermit) throws DfException;
}
