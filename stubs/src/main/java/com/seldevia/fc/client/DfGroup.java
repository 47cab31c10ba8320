/*
 * Stand-in for the content repository's client library: a group of users and groups.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A group (dm_group): users_names and groups_names hold its direct members.
 */
public class DfGroup extends DfPersistentObject implements IDfGroup
{
    public DfGroup()
    {
    }

    public void setGroupName(String name) throws DfException
    {
        setString("group_name", name);
    }

    public void setGroupClass(String groupClass) throws DfException
    {
        setString("group_class", groupClass);
    }

    public void setDescription(String description) throws DfException
    {
        setString("description", description);
    }

    public void setOwnerName(String ownerName) throws DfException
    {
        setString("owner_name", ownerName);
    }

    public void setGroupAdmin(String admin) throws DfException
    {
        setString("group_admin", admin);
    }

    public void addUser(String userName) throws DfException
    {
        if (findString("users_names", userName) < 0)
        {
            appendString("users_names", userName);
        }
    }

    public void addGroup(String groupName) throws DfException
    {
        if (findString("groups_names", groupName) < 0)
        {
            appendString("groups_names", groupName);
        }
    }

    public boolean isUserInGroup(String userName) throws DfException
    {
        return findString("users_names", userName) >= 0;
    }

    public boolean isGroupInGroup(String groupName) throws DfException
    {
        return findString("groups_names", groupName) >= 0;
    }

    public String getUsersNames(int index) throws DfException
    {
        return getRepeatingString("users_names", index);
    }

    public int getGroupsNamesCount() throws DfException
    {
        return getValueCount("groups_names");
    }

    public String getGroupsNames(int index) throws DfException
    {
        return getRepeatingString("groups_names", index);
    }

    public int getUsersNamesCount() throws DfException
    {
        return getValueCount("users_names");
    }
}
