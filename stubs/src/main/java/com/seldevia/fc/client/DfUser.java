/*
 * Stand-in for the content repository's client library: a user.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A user (dm_user); a superuser has the privileges 16.
 */
public class DfUser extends DfPersistentObject implements IDfUser
{
    public DfUser()
    {
    }

    public void setUserName(String name) throws DfException
    {
        setString("user_name", name);
    }

    public void setUserOSName(String osName, String domain) throws DfException
    {
        setString("user_os_name", osName);
        setString("user_os_domain", domain);
    }

    public void setUserLoginName(String loginName) throws DfException
    {
        setString("user_login_name", loginName);
    }

    public void setUserAddress(String address) throws DfException
    {
        setString("user_address", address);
    }

    public void setClientCapability(int capability) throws DfException
    {
        setInt("client_capability", capability);
    }

    public void setUserPassword(String password) throws DfException
    {
        setString("user_password", password == null || password.isEmpty() ? "" : Docbase.hash(password));
    }

    public boolean isSuperUser() throws DfException
    {
        return getInt("user_privileges") >= 16;
    }
}
