/*
 * Stand-in for the content repository's client library: the credentials of a login.
 */
package com.seldevia.fc.common;

/**
 * A user name and password.
 */
public class DfLoginInfo implements IDfLoginInfo
{
    private String m_user;
    private String m_password;

    public DfLoginInfo()
    {
    }

    public DfLoginInfo(String user, String password) throws DfException
    {
        m_user = user;
        m_password = password;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    public String getUser()
    {
        return m_user;
    }

    public String getPassword()
    {
        return m_password;
    }
}
