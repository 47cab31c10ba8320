/*
 * Stand-in for the content repository's client library: a user.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A user of the docbase.
 */
public interface IDfUser extends IDfPersistentObject
{
    void setUserName(String name) throws DfException;

    void setUserOSName(String osName, String domain) throws DfException;

    void setUserLoginName(String loginName) throws DfException;

    void setUserAddress(String address) throws DfException;

    void setClientCapability(int capability) throws DfException;

    /**
     * Sets the password the user logs in with (kept as a hash).
     */
    void setUserPassword(String password) throws DfException;

    boolean isSuperUser() throws DfException;
}
