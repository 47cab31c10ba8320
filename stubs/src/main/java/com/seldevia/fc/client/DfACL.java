/*
 * Stand-in for the content repository's client library: an access control list.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * An ACL (dm_acl); its domain is its owner_name.
 */
public class DfACL extends DfPersistentObject implements IDfACL
{
    public DfACL()
    {
    }

    public void setObjectName(String name) throws DfException
    {
        setString("object_name", name);
    }

    public void setDomain(String domain) throws DfException
    {
        setString("owner_name", domain);
    }

    public void setDescription(String description) throws DfException
    {
        setString("description", description);
    }

    public void setACLClass(int aclClass) throws DfException
    {
        setInt("acl_class", aclClass);
    }

    /**
     * extendedPermit is ignored in this stub, unlike the library, whose grant also applies the
     * extended permits.
     */
    public void grant(String accessorName, int permit, String extendedPermit) throws DfException
    {
        int index = findString("r_accessor_name", accessorName);
        if (index < 0)
        {
            appendString("r_accessor_name", accessorName);
            appendInt("r_accessor_permit", permit);
            appendInt("r_accessor_xpermit", 0);
        }
        else
        {
            setRepeatingInt("r_accessor_permit", index, permit);
        }
    }
}
