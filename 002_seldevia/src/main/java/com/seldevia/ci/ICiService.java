package com.seldevia.ci;

/**
 * The older service form of the CI module (IDfClient.newService); it delegates to ICiManager once
 * initialize has loaded the module for a repository.
 */
public interface ICiService
{
    void initialize(String strDocbase);

    IDocProcessor getDocProcessor() throws CiException;

    IConfigurationMgr getConfigurationMgr() throws CiException;

    ITaxonomyMgr getTaxonomyMgr() throws CiException;

    ISynchronizer getSynchronizer() throws CiException;

    boolean isCiEnabled() throws CiException;

    boolean isCiAutoProcessingEnabled() throws CiException;

    boolean isCiCapable() throws CiException;

    void enableDocbase(String strCategoryPath, String strRootAdminPath, String strProdHost, String strDevHost)
        throws CiException;

    void updateSystemUserInfo(String strRootAdminPath, String strUser, String strPassword) throws CiException;

    void ensureCiDefaultACL() throws CiException;

    String getVersion(int component) throws CiException;
}
