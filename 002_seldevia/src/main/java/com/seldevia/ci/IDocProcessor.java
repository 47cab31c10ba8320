/*
 * Declares the document processing operations of the CI module: queueing documents and dismissing
 * queue items, manual and automatic assignment and its removal, confirmation and rejection,
 * clearing assignments by category or docset, suggestions from a named CIS host, and creating,
 * updating, monitoring and terminating docset runs. The queue and manual operations come in
 * single-id and raw Vector forms, and every member except clearDocumentModels reports failure
 * through CiException.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Processes documents: runs of document sets, queueing, manual and automatic assignments,
 * suggestions by the CIS server.
 */
public interface IDocProcessor
{
    IMetadataSet newMetadataSet() throws CiException;
    /**
     * Queues one document or a raw Vector of document ids for the given user; fForceManual is part
     * of every queue request.
     */
    void queue(IDfId oDocumentId, String strUser, boolean fForceManual) throws CiException;
    void queue(Vector oDocumentIds, String strUser, boolean fForceManual) throws CiException;
    void dismissFromQueue(IDfId oItemId, String strUser) throws CiException;
    void dismissFromQueue(Vector oItemIds, String strUser) throws CiException;
    /**
     * Each manual assign and removal exists with and without fBypassApproval; the shorter
     * overloads take no approval choice from the caller.
     */
    void manualAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser, boolean fBypassApproval) throws CiException;
    void manualAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser) throws CiException;
    void manualAssign(Vector oDocumentIds, Vector oCategoryIds, String strUser, boolean fBypassApproval) throws CiException;
    void manualAssign(Vector oDocumentIds, Vector oCategoryIds, String strUser) throws CiException;
    void manualRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId, String strUser, boolean fBypassApproval) throws CiException;
    void manualRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId, String strUser) throws CiException;
    void manualRemoveAssignment(Vector oDocumentIds, Vector oCategoryIds, String strUser, boolean fBypassApproval) throws CiException;
    void manualRemoveAssignment(Vector oDocumentIds, Vector oCategoryIds, String strUser) throws CiException;
    /**
     * Takes a queue item id, the same kind of id that dismissFromQueue takes, rather than a
     * document id, plus a category id.
     */
    void assignFromQueue(IDfId oItemId, IDfId oCategoryId, String strUser, boolean fDismissQueueItem) throws CiException;
    void assignFromQueue(Vector oItemIds, Vector oCategoryIds, String strUser, boolean fDismissQueueItem) throws CiException;
    void manualConfirm(IDfId oDocumentId, IDfId oCategoryId, String strUser) throws CiException;
    void manualConfirm(Vector oDocumentIds, Vector oCategoryIds, String strUser) throws CiException;
    void manualReject(IDfId oDocumentId, IDfId oCategoryId, String strUser) throws CiException;
    void manualReject(Vector oDocumentIds, Vector oCategoryIds, String strUser) throws CiException;
    IDocsetInfo getDocsetInfo(IDfId docsetId) throws CiException;
    /**
     * terminationTimeout is a long, and the boolean result reports the outcome to the caller,
     * unlike terminate, which returns nothing.
     */
    boolean stopSchedulingDocset(IDfId docsetId, long terminationTimeout) throws CiException;
    /**
     * Each clear returns a raw Hashtable. The longer overloads add a flag for the CIS server's
     * document models, and the by-category form also has a flag for child categories.
     */
    Hashtable clearAssignmentsByCategory(IDfId oCategoryId, String strStatus, String strAssignType, boolean fClearChildren) throws CiException;
    Hashtable clearAssignmentsByCategory(IDfId oCategoryId, String strStatus, String strAssignType, boolean fClearChildren, boolean fClearCiServerDocModels) throws CiException;
    Hashtable clearAssignmentsByDocset(IDfId oDocsetId, String strStatus, String strAssignType) throws CiException;
    Hashtable clearAssignmentsByDocset(IDfId oDocsetId, String strStatus, String strAssignType, boolean fClearCiServerDocModels) throws CiException;
    /**
     * Each suggestion call names the document, its docset and a host, and returns the result as an
     * IMetadataSet; suggestMetadata also has an overload that takes an int style.
     */
    IMetadataSet suggestCategories(IDfId documentId, IDfId docsetId, String host) throws CiException;
    IMetadataSet suggestAttributes(IDfId documentId, IDfId docsetId, String host) throws CiException;
    IMetadataSet suggestMetadata(IDfId documentId, IDfId docsetId, String host) throws CiException;
    IMetadataSet suggestMetadata(IDfId documentId, IDfId docsetId, int style, String host) throws CiException;
    /**
     * A production run can be created in a session the caller supplies or without one; both forms
     * take the docset, the user, a run-now flag and separate auto-sync flags for docset and
     * taxonomy.
     */
    IDocsetRun createProductionRun(IDfSession session, String strName, IDfId oDocsetId, String strUser, boolean fSetRunNow, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    IDocsetRun createProductionRun(String strName, IDfId oDocsetId, String strUser, boolean fSetRunNow, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    /**
     * A test run names its taxonomies either as one ITaxonomy or as a Collection of taxonomy ids.
     */
    IDocsetRun createTestRun(String strName, IDfId oDocsetId, String strUser, ITaxonomy oTaxonomy, boolean fSetRunNow, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    IDocsetRun createTestRun(String strName, IDfId oDocsetId, String strUser, Collection<IDfId> taxonomies, boolean fSetRunNow, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    /**
     * updateRun adds fIgnoreRunStatus to the creation flags and returns an IDocsetRun, again with
     * and without a session.
     */
    IDocsetRun updateRun(IDfSession session, IDocsetRun oDocsetRun, String strUser, boolean fSetRunNow, boolean fIgnoreRunStatus, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    IDocsetRun updateRun(IDocsetRun oDocsetRun, String strUser, boolean fSetRunNow, boolean fIgnoreRunStatus, boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException;
    boolean isComplete(IDfId oRunId) throws CiException;
    IDocsetRunProgress getProgress(IDfId oRunId) throws CiException;
    void terminate(IDfId oRunId, String strUser) throws CiException;
    void setQueueBinding(IDfId oDocsetId, String strUser, boolean fBind) throws CiException;
    /**
     * autoAssign carries a relevance and an on-target flag, autoRemoveAssignment carries neither,
     * and processAutoAssingment carries a relevance only; all three take the assign type and the
     * run id.
     */
    void autoAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser, String strAssignType, IDfId oRunId, int iRelevance, boolean fIsOnTarget) throws CiException;
    void autoRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId, String strUser, String strAssignType, IDfId oRunId) throws CiException;
    void processAutoAssingment(IDfId oDocumentId, IDfId oCategoryId, String strUser, String strAssignType, IDfId oRunId, int iRelevance) throws CiException;
    void updateDocumentMetadata(IDfId oDocumentId, IMetadataSet oMetadata, String strAssignType, IDfId oRunId, boolean fOverwrite) throws CiException;
    /**
     * clearDocumentModels alone declares DfException rather than CiException, so a caller that
     * catches only CiException will not catch its failures.
     */
    void clearDocumentModels(IDfId oDocsetId, int iClearStyle, String strHost) throws DfException;
}
