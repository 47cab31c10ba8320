/*
 * Stand-in for the content repository's client library: a group of users and groups.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A group: member users and member groups.
 */
public interface IDfGroup extends IDfPersistentObject
{
    void setGroupName(String name) throws DfException;

    void setGroupClass(String groupClass) throws DfException;

    void setDescription(String description) throws DfException;

    void setOwnerName(String ownerName) throws DfException;

    void setGroupAdmin(String admin) throws DfException;

    void addUser(String userName) throws DfException;

    void addGroup(String groupName) throws DfException;

    boolean isUserInGroup(String userName) throws DfException;

    boolean isGroupInGroup(String groupName) throws DfException;

    String getUsersNames(int index) throws DfException;

    int getGroupsNamesCount() throws DfException;

    String getGroupsNames(int index) throws DfException;

    int getUsersNamesCount() throws DfException;
}
