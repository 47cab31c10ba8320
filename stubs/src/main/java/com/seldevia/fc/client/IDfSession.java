/*
 * Stand-in for the content repository's client library: a session with a docbase.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A session of a user with a docbase: objects, queries, transactions.
 */
public interface IDfSession
{
    String getDocbaseName() throws DfException;

    String getLoginUserName() throws DfException;

    IDfSessionManager getSessionManager();

    boolean isConnected() throws DfException;

    void disconnect() throws DfException;

    IDfPersistentObject newObject(String typeName) throws DfException;

    IDfPersistentObject getObject(IDfId id) throws DfException;

    IDfPersistentObject getObjectByPath(String path) throws DfException;

    IDfPersistentObject getObjectByQualification(String qualification) throws DfException;

    IDfId getIdByQualification(String qualification) throws DfException;

    IDfEnumeration getObjectsByQuery(String dql, String typeName) throws DfException;

    IDfFolder getFolderByPath(String path) throws DfException;

    IDfType getType(String typeName) throws DfException;

    IDfUser getUser(String userName) throws DfException;

    IDfGroup getGroup(String groupName) throws DfException;

    IDfACL getACL(String domain, String name) throws DfException;

    void dequeue(IDfId queueItemId) throws DfException;

    void beginTrans() throws DfException;

    void commitTrans() throws DfException;

    void abortTrans() throws DfException;

    boolean isTransactionActive() throws DfException;

    void flushCache(boolean discardChanged) throws DfException;

    void flush(String cacheName, String key) throws DfException;

    String apiGet(String command, String args) throws DfException;
}
