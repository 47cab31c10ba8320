/*
 * Stand-in for the content repository's client library: hands out sessions per docbase.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * Holds a login identity per docbase and the sessions opened with it.
 */
public interface IDfSessionManager
{
    void setIdentity(String docbase, IDfLoginInfo loginInfo) throws DfServiceException;

    boolean hasIdentity(String docbase);

    void authenticate(String docbase) throws DfException;

    IDfSession getSession(String docbase) throws DfServiceException;

    IDfSession newSession(String docbase) throws DfException;

    void release(IDfSession session);

    void beginTransaction() throws DfServiceException;

    void commitTransaction() throws DfServiceException;

    void abortTransaction() throws DfServiceException;

    boolean isTransactionActive() throws DfServiceException;
}
