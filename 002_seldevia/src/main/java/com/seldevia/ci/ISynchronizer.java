/*
 * Declares the calls that pass docset and taxonomy changes on to CIS servers. Each call names a
 * server or host type, and each may throw CiException. Most return an int status or a boolean
 * outcome.
 */
package com.seldevia.ci;

import com.seldevia.fc.common.IDfId;

/**
 * Tells the CIS servers about changed document sets and taxonomies.
 */
public interface ISynchronizer
{
    int processTaxonomy(IDfId taxonomyId, String serverType) throws CiException;
    int processDocset(IDfId docsetId, String serverType) throws CiException;
    int getStatus(IDfId oId, String strHostType) throws CiException;
    boolean deleteTaxonomy(IDfId taxonomyId, String hostType) throws CiException;
    /**
     * This and removeDocbaseEntry return void, so a caller learns of a failure only through
     * CiException.
     */
    void removeDeletedTaxonomies(String hostType) throws CiException;
    void removeDocbaseEntry(String docbaseName, String hostType) throws CiException;
    boolean deleteDocset(IDfId oDocsetId, String strHostType) throws CiException;
    boolean deleteAll(String strHostType) throws CiException;
    boolean cleanup(String strHostType) throws CiException;
    boolean killProcessing(IDfId oId, String strHostType) throws CiException;
    boolean killAllProcessing(String strHostType) throws CiException;
}
