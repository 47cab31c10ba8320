/*
 * Gives read-only access to a repository's CI configuration, together with conversions between
 * confidence forms, the repository name and a session manager.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

/**
 * The CI configuration of a repository, loaded from its dm_ci_config object.
 */
public interface IConfigurationMgr
{
    void initConfiguration() throws CiException;
    /**
     * The enable flags and paths declare CiException; the assignment, workflow, owner-suggest and
     * impersonation flags declare DfException; the user, host, sync mode and object type getters
     * declare neither, so callers handle failures differently for each group.
     */
    boolean isCiEnabled() throws CiException;
    boolean isCiClientEnabled() throws CiException;
    boolean isAutoProcessingEnabled() throws CiException;
    boolean isManualProcessingEnabled() throws CiException;
    boolean getAssignAsLink() throws DfException;
    boolean getAssignAsAttribute() throws DfException;
    boolean getManualWorkflow() throws DfException;
    boolean getAutoWorkflow() throws DfException;
    boolean getCategoryOwnerSuggest() throws DfException;
    String getRootCategoryPath() throws CiException;
    String getRootAdminPath() throws CiException;
    String getClassesAdminPath() throws CiException;
    String getDocsetsAdminPath() throws CiException;
    String getRunsAdminPath() throws CiException;
    String getConfigurationAdminPath() throws CiException;
    String getXMLTaxonomiesAdminPath() throws CiException;
    boolean canSuggest();
    String getAutoUser();
    String getManualUser();
    boolean getImpersonateOnAssignment() throws DfException;
    String getSyncMode();
    String getCiServerHostDev();
    String getCiServerHostProd();
    String getCategoryObjectType();
    String getTaxonomyObjectType();
    /**
     * These two convert a confidence between its int and string forms.
     */
    String numToStrConfidence(int iNum);
    int strToNumConfidence(String strNum);
    String getDocbaseName();
    /**
     * The flag says whether the returned session manager may impersonate.
     */
    IDfSessionManager getSessionMgr(boolean fCanImpersonate);
}
