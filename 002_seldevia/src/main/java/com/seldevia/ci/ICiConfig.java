/*
 * Reads and writes the CI settings stored on a repository's configuration object: enable flags for
 * CI, the client, automatic and manual processing and workflows, how assignments are stored, the
 * category and admin paths, the automatic and manual users, impersonation, sync mode, the
 * development and production CIS hosts, and the object types used for categories and taxonomies.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;

/**
 * The CI configuration object of a repository (dm_ci_config).
 */
public interface ICiConfig extends IDfSysObject
{
    boolean getCiEnabled() throws DfException;
    void setCiEnabled(boolean fEnable) throws DfException;
    boolean getCiClientEnabled() throws DfException;
    void setCiClientEnabled(boolean fEnable) throws DfException;
    boolean getAutoProcEnabled() throws DfException;
    void setAutoProcEnabled(boolean fEnable) throws DfException;
    boolean getManualProcEnabled() throws DfException;
    void setManualProcEnabled(boolean fEnable) throws DfException;
    /**
     * Recording an assignment as a link and recording it as an attribute have separate flags, so
     * both can be on at once.
     */
    boolean getAssignAsLink() throws DfException;
    void setAssignAsLink(boolean fEnable) throws DfException;
    boolean getAssignAsAttribute() throws DfException;
    void setAssignAsAttribute(boolean fEnable) throws DfException;
    boolean getManualWorkflow() throws DfException;
    void setManualWorkflow(boolean fEnable) throws DfException;
    boolean getAutoWorkflow() throws DfException;
    void setAutoWorkflow(boolean fEnable) throws DfException;
    boolean getCategoryOwnerSuggest() throws DfException;
    void setCategoryOwnerSuggest(boolean fEnable) throws DfException;
    String getRootCategoryPath() throws DfException;
    void setRootCategoryPath(String path) throws DfException;
    /**
     * Only the root admin path has a setter; the classes, docsets, runs, configuration and XML
     * taxonomies admin paths can only be read through this interface.
     */
    String getRootAdminPath() throws DfException;
    String getClassesAdminPath() throws DfException;
    String getDocsetsAdminPath() throws DfException;
    String getRunsAdminPath() throws DfException;
    String getConfigurationAdminPath() throws DfException;
    String getXMLTaxonomiesAdminPath() throws DfException;
    void setRootAdminPath(String path) throws DfException;
    String getAutoUser() throws DfException;
    void setAutoUser(String user) throws DfException;
    String getManualUser() throws DfException;
    void setManualUser(String user) throws DfException;
    boolean getImpersonateOnAssignment() throws DfException;
    void setImpersonateOnAssignment(boolean fEnable) throws DfException;
    String getSyncMode() throws DfException;
    void setSyncMode(String mode) throws DfException;
    /**
     * The development and production CIS hosts are stored as separate strings.
     */
    String getCiServerHostDev() throws DfException;
    void setCiServerHostDev(String host) throws DfException;
    String getCiServerHostProd() throws DfException;
    void setCiServerHostProd(String host) throws DfException;
    String getCategoryObjectType() throws DfException;
    void setCategoryObjectType(String type) throws DfException;
    String getTaxonomyObjectType() throws DfException;
    void setTaxonomyObjectType(String type) throws DfException;
    /**
     * Unlike the other members, these two work on a host-with-port string passed as an argument
     * and declare no DfException.
     */
    String getHostName(String hostWithPort);
    int getPort(String hostWithPort);
}
