package com.seldevia.ci;

/**
 * The repository-side CI module of one repository (loaded with IDfClient.newModule). It gives the
 * document processor, configuration, taxonomy manager and synchronizer, and enables a repository
 * for CI. It must be released when no longer used.
 */
public interface ICiManager
{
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

    /**
     * @param component 0 for the production server, 1 for the development server
     * @return the version string of that CIS server
     */
    String getVersion(int component) throws CiException;

    void release();
}
