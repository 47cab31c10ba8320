/*
 * Stand-in for the content repository's client library: the client.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Makes session managers and the business objects (modules, services) of a docbase.
 */
public interface IDfClient
{
    IDfSessionManager newSessionManager();

    /**
     * @param docbase the docbase the module works with
     * @param moduleName the module's registered name (its interface name)
     * @param sessionManager the session manager the module gets its sessions from
     * @return a new instance of the class the BOF registry names for the module
     */
    Object newModule(String docbase, String moduleName, IDfSessionManager sessionManager) throws DfServiceException;

    Object newService(String serviceName, IDfSessionManager sessionManager) throws DfException;

    String getDocbaseNameFromId(IDfId id) throws DfException;

    /**
     * @return the client's configuration; its local_path is the folder for exported content files
     */
    IDfPersistentObject getClientConfig() throws DfException;
}
