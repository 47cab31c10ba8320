/*
 * Stand-in for the content repository's client library: the credentials of a login.
 */
package com.seldevia.fc.common;

/**
 * A user name and password.
 */
public interface IDfLoginInfo
{
    void setUser(String user);

    void setPassword(String password);

    String getUser();

    String getPassword();
}
