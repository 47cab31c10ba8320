/*
 * Carries out document classification work against a docbase and a classification server. It
 * queues documents for automatic or manual processing, creates and removes category assignments,
 * clears assignments in bulk, asks the server for suggested metadata, writes metadata back to
 * documents, and creates or updates docset runs. Every assignment change takes one path:
 * loadAssignment fills an IDocAssignInfo with the document, the category and the current and
 * previous assignment states; a helper picks an action code; the shared AssignStateMachine turns
 * that code into a result; and manageAssignment saves or destroys the dm_category_assign object,
 * then updates the document's folder link and target attribute. Assignment work runs under the
 * impersonation session manager, while queue, run and docset work uses the ordinary session
 * manager. A transaction is begun only when none is active, and only the caller that began it
 * commits, so public methods can run inside one outer transaction.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.FolderLinkMetadata;
import com.seldevia.ci.IAttributeMetadata;
import com.seldevia.ci.ICategory;
import com.seldevia.ci.ICategoryAssign;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICategoryMetadata;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetInfo;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.IDocsetRunProgress;
import com.seldevia.ci.IFolderLinkMetadata;
import com.seldevia.ci.IMetadataElement;
import com.seldevia.ci.IMetadataSet;
import com.seldevia.ci.ITaxonomy;
import com.seldevia.ci.MetadataSet;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.ci.imp.helper.AssignAction;
import com.seldevia.ci.imp.helper.AssignState;
import com.seldevia.ci.imp.helper.AssignStateMachine;
import com.seldevia.ci.imp.helper.DocAssignInfo;
import com.seldevia.ci.imp.helper.IAssignAction;
import com.seldevia.ci.imp.helper.IAssignResult;
import com.seldevia.ci.imp.helper.IAssignState;
import com.seldevia.ci.imp.helper.IDocAssignInfo;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.cis.service.command.ClassifyDocumentCommand;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.command.GetDocsetInfoCommand;
import com.seldevia.cis.service.command.StopSchedulingDocsetCommand;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfAttributeValueException;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfQueueItem;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.impl.typeddata.ValueLengthException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Processes documents: ask server to classify, do manual processing, queuing, etc.
 */
public class DocProcessor implements IDocProcessor
{
    /**
     * Turns an action code plus the current and previous assignment states into a new state. One
     * instance serves every assignment call made by this processor and is used only through
     * calculate.
     */
    private final AssignStateMachine mAssignStateMachine;

    /**
     * Supplies configuration, the ordinary session manager, the docbase name, the synchronizer and
     * the classification-server client managers, which are looked up by strings such as
     * "production" and "development".
     */
    private final ICiSharedInfo mCiSharedInfo;

    /**
     * Priority passed with both queue calls made by the single-document queue method.
     */
    public static final int QUEUE_PRIORITY = 1;

    /**
     * Mail flag passed together with the priority whenever a document is queued.
     */
    public static final boolean QUEUE_IS_MAIL = false;

    // Session manager to use when impersonating the SysID
    private IDfSessionManager mSysSessionMgr;
    
    /**
     * Set true only as the last step of initSysUser. While it is set, getImpersonationSessionMgr
     * returns mSysSessionMgr instead of the ordinary manager.
     */
    private boolean mfIsSystemSessionEnabled;

    // Object used to impersonate the SysID for assignments
    private SecureLoginInfo mSecureLoginInfo;

    // Query to retrieve category assignments given a docset
    private static final String QUERY_LOAD_BY_DOCSET =
            "select distinct b.r_object_id as category_id, a.child_id as doc_chronicle_id, a.assign_type as assign_type from dm_category b, dm_category_assign a where a.parent_id=b.r_object_id and (a.run_id='')";

    // Query to retrieve category assignments given a category
    private static final String QUERY_LOAD_BY_CATEGORY =
            "select distinct b.r_object_id as category_id, a.child_id as doc_chronicle_id, a.assign_type as assign_type from dm_category b, dm_category_assign a where a.parent_id=b.r_object_id and (b.r_object_id='')";

    // Query to retrieve category assignments given a document
    private static final String QUERY_LOAD_BY_DOCUMENT =
            "select distinct b.r_object_id as category_id, a.child_id as doc_chronicle_id, a.assign_type as assign_type from dm_category b, dm_category_assign a where a.parent_id=b.r_object_id and (a.child_id='')";

    // Query component to restrict results to a given assign_type
    private static final String QUERY_ASSIGN_TYPE = " and a.assign_type=''";

    // Query component to restrict by assignment "Status"
    private static final String QUERY_ASSIGN_STATUS = " and a.assign_status like ''";

    // Query cmoponent to handle descend on category assignment
    private static final String QUERY_FOLDER_CLAUSE = " or folder(ID(''), descend)";

    /**
     * Class constructor.
     * 
     * @param sharedInfo
     */
    public DocProcessor(CiSharedInfo sharedInfo, IDfSession session) throws CiException
    {
        mCiSharedInfo = sharedInfo;
        mAssignStateMachine = new AssignStateMachine();
        
        // Read the SysId informtion file
        initSysUser(session);
        
        // Reads the enabled flag and the login info that initSysUser set just above, so the two
        // calls must keep this order. When impersonation is off, it returns without creating a
        // manager.
        initSysSessionMgr(session);
    }

    /**
     * Returns a fresh, empty set on each call; nothing in it is shared with this processor.
     */
    public IMetadataSet newMetadataSet() throws CiException
    {
        return new MetadataSet();
    }
    
    /**
     * Queues one document for either automatic or manual processing, on a queue named after the
     * configured auto user or the configured manual user. A document already queued under that
     * name is skipped with a warning. A document that cannot be fetched is skipped silently.
     */
    public void queue(IDfId oDocumentId, String strUser, boolean fForceManual)
            throws CiException
    {
        IDfSession oSession = null;
        IDfQueueItem oQueueItem;
        IDfSysObject oDocument;
        IDfSessionManager oSessionMgr = getSessionMgr();

        boolean fAutoEnabled = mCiSharedInfo.getConfigurationMgr()
                .isAutoProcessingEnabled();
        // Example: auto enabled with fForceManual false gives fAutoQueue true. Auto enabled with
        // fForceManual true, or auto disabled in any case, takes the manual route and the manual
        // user name.
        boolean fAutoQueue = fAutoEnabled && (fForceManual == false);

        String strName;
        if (fAutoQueue)
            strName = mCiSharedInfo.getConfigurationMgr().getAutoUser();
        else
            strName = mCiSharedInfo.getConfigurationMgr().getManualUser();

        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());

            // Looks for a live queue item (delete_flag=0) for this document under the chosen name,
            // so calling queue twice does not leave two items waiting.
            String strQuery = "dmi_queue_item where item_id = '"
                    + oDocumentId.getId() + "' and name = '" + strName
                    + "' and delete_flag=0 ";
            oQueueItem = (IDfQueueItem) oSession
                    .getObjectByQualification(strQuery);

            if (oQueueItem != null)
            {
                LogUtil.warn(this, "CI.Warning.DuplicateQueueItem",
                        new String[]
                        { oDocumentId.getId(), strName }, null);
                return;
            }

            // A fetch failure is read as the document no longer existing and ends the call without
            // error. The finally block still releases the session.
            try
            {
                oDocument = (IDfSysObject) oSession.getObject(oDocumentId);
            }
            catch (DfException e)
            {
                // Document doesn't exist - nothing to do
                return;
            }

            // The event name and the message differ by route, so readers of the queue can tell
            // automatic items from manual ones. Each item is dated with the current time.
            if (fAutoQueue)
                oDocument.queue(strName, "ci_auto_process", QUEUE_PRIORITY,
                        QUEUE_IS_MAIL, new DfTime(),
                        CiRes.getString("CI.Msg.QueueAutoProcMessage"));
            else
                oDocument.queue(strName, "ci_manual_process", QUEUE_PRIORITY,
                        QUEUE_IS_MAIL, new DfTime(),
                        CiRes.getString("CI.Msg.QueueManualProcMessage"));
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            // Runs on the early returns as well as on success and failure, so the session taken
            // above is handed back in every case.
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }

    /**
     * Queues each id in turn through the single-id overload, each with its own session. A failure
     * stops the loop and leaves the earlier ids queued.
     */
    public void queue(Vector oDocumentIds, String strUser, boolean fForceManual)
            throws CiException
    {
        int iCount = oDocumentIds.size();
        for (int i = 0; i < iCount; i++)
        {
            IDfId oId = (IDfId) oDocumentIds.elementAt(i);
            queue(oId, strUser, fForceManual);
        }
    }

    /**
     * Removes one queue item through the ordinary session manager. Errors are wrapped as
     * CiException, and the session is released either way.
     */
    public void dismissFromQueue(IDfId oItemId, String strUser) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();

        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            oSession.dequeue(oItemId);
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }

    /**
     * Dismisses the items one by one. An exception stops the loop after the earlier items have
     * already been dismissed.
     */
    public void dismissFromQueue(Vector oItemIds, String strUser)
            throws CiException
    {
        int iCount = oItemIds.size();
        for (int i = 0; i < iCount; i++)
        {
            IDfId oId = (IDfId) oItemIds.elementAt(i);
            dismissFromQueue(oId, strUser);
        }

    }

    /**
     * Assigns one document to one category in its own impersonated transaction. loadAssignment
     * creates an unsaved assignment object when none exists, and manualAssignHelper saves it and
     * the document. When a transaction is already active, as when assignFromQueue calls this
     * method, the work joins that transaction and the outer caller commits it.
     */
    public void manualAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser,
            boolean fBypassApproval) throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, "active");
            loadAssignment(oDocAssignInfo, true, false);

            manualAssignHelper(oDocAssignInfo, strUser, fBypassApproval, true);
            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            // Any Throwable, including runtime exceptions and errors, aborts whatever impersonated
            // transaction is active, and is then rethrown wrapped in CiException.
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Same as the four-argument form with approval not bypassed, so the manual workflow setting
     * decides whether the assignment is left pending.
     */
    public void manualAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser)
            throws CiException
    {
        manualAssign(oDocumentId, oCategoryId, strUser, false);
    }

    /**
     * Assigns every document to every category. For example, 2 documents and 3 categories give 6
     * assignments in 2 transactions. Each document gets its own transaction when none is active,
     * and each document is saved once, after all its categories, because the helper is told not to
     * save.
     */
    public void manualAssign(Vector oDocumentIds, Vector oCategoryIds, String strUser,
            boolean fBypassApproval) throws CiException
    {
        // TODO need to determine behavior here - what happens upon failure ?
        try
        {
            int iDocCount = oDocumentIds.size();
            int iCatCount = oCategoryIds.size();
            
            IDfId oDocumentId;
            IDfId oCategoryId;
            IDocAssignInfo oDocAssignInfo = null;
            boolean fOwnsTransaction = false;
            
            for (int i = 0; i < iDocCount; i++)
            {
                oDocumentId = (IDfId) oDocumentIds.elementAt(i);
                
                // Begun per document, so when a later document fails, the documents already
                // committed stay committed.
                fOwnsTransaction = beginImpersonatedTransaction();
                
                // For the first assignment, load the whole docassigninfo
                // For subsequent assignments for this same doc, just switch
                // the categoryId and call loadAssignment with fKeepDocument == true
                // to avoid reloading the document.
                for (int k = 0; k < iCatCount; k++)
                {
                    oCategoryId = (IDfId) oCategoryIds.elementAt(k);
                    
                    if (k == 0)
                    {
                        oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, "active");
                        loadAssignment(oDocAssignInfo, true, false);
                    }
                    else
                    {
                        // setCategoryId must come before loadAssignment, which reads the category
                        // id to find the assignment for the new document-category pair.
                        oDocAssignInfo.setCategoryId(oCategoryId);
                        loadAssignment(oDocAssignInfo, true, true);
                    }
                    
                    // Passing false for fSaveDocument defers the document save to the single save
                    // after this loop.
                    manualAssignHelper(oDocAssignInfo, strUser, fBypassApproval, false);
                }
                
                // Safe save to handle the case where the doc has been checked out elsewhere
                safeSaveDocument(oDocAssignInfo.getDocument());
                
                if (fOwnsTransaction)
                    commitImpersonatedTransaction();
            }
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }
    
    /**
     * Defaults fBypassApproval to false, leaving the pending-or-approved choice to the manual
     * workflow setting.
     */
    public void manualAssign(Vector oDocumentIds, Vector oCategoryIds, String strUser)
            throws CiException
    {
        manualAssign(oDocumentIds, oCategoryIds, strUser, false);
    }

    /**
     * Removes one assignment. fCreateNew is false, so no new assignment object is created when the
     * pair has none, and the state machine then sees empty current and previous states.
     */
    public void manualRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId,
            String strUser, boolean fBypassApproval) throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, "active");
            loadAssignment(oDocAssignInfo, false, false);

            manualRemoveHelper(oDocAssignInfo, strUser, fBypassApproval, true);
            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    public void manualRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId, String strUser)
            throws CiException
    {
        manualRemoveAssignment(oDocumentId, oCategoryId, strUser, false);
    }

    /**
     * Mirrors the batch manualAssign, with removal actions in place of assignments: one
     * transaction per document, and one document save after that document's categories.
     */
    public void manualRemoveAssignment(Vector oDocumentIds, Vector oCategoryIds,
            String strUser, boolean fBypassApproval) throws CiException
    {
        try
        {
            int iDocCount = oDocumentIds.size();
            int iCatCount = oCategoryIds.size();
            
            IDfId oDocumentId;
            IDfId oCategoryId;
            IDocAssignInfo oDocAssignInfo = null;
            boolean fOwnsTransaction = false;
            
            for (int i = 0; i < iDocCount; i++)
            {
                oDocumentId = (IDfId) oDocumentIds.elementAt(i);
                
                fOwnsTransaction = beginImpersonatedTransaction();
                
                // For the first assignment, load the whole docassigninfo
                // For subsequent assignments for this same doc, just switch
                // the categoryId and call loadAssignment with fKeepDocument == true
                // to avoid reloading the document.
                for (int k = 0; k < iCatCount; k++)
                {
                    oCategoryId = (IDfId) oCategoryIds.elementAt(k);
                    
                    if (k == 0)
                    {
                        oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, "active");
                        loadAssignment(oDocAssignInfo, false, false);
                    }
                    else
                    {
                        oDocAssignInfo.setCategoryId(oCategoryId);
                        loadAssignment(oDocAssignInfo, false, true);
                    }
                    
                    // Document save deferred to the per-document safeSaveDocument call below.
                    manualRemoveHelper(oDocAssignInfo,
                            strUser, fBypassApproval, false);
                }

                // Safe save to handle the case where the doc has been checked out elsewhere
                safeSaveDocument(oDocAssignInfo.getDocument());
                
                if (fOwnsTransaction)
                    commitImpersonatedTransaction();
            }
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
        
    }

    public void manualRemoveAssignment(Vector oDocumentIds, Vector oCategoryIds,
            String strUser) throws CiException
    {
        manualRemoveAssignment(oDocumentIds, oCategoryIds, strUser, false);
    }

    /**
     * Assigns the document behind one queue item to a category, bypassing approval, and optionally
     * dismisses the item. The transaction is begun here first, so the nested manualAssign finds it
     * active, does not own it, and leaves the commit to this method.
     */
    public void assignFromQueue(IDfId oItemId, IDfId oCategoryId, String strUser,
            boolean fDismissQueueItem) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
        IDfQueueItem oItem;
        boolean fOwnsTransaction = false;
        
        try
        {
            fOwnsTransaction = beginImpersonatedTransaction();
            
            oSession = oSessionMgr.getSession(mCiSharedInfo.getConfigurationMgr()
                    .getDocbaseName());
            
            oItem = null;
            // A queue item that cannot be fetched leaves oItem null; the method then commits
            // without assigning anything.
            try
            {
                oItem = (IDfQueueItem) oSession.getObject(oItemId);
            }
            catch (DfException e)
            {
                // Queue item doesn't exist - nothing to do
            }
            
            if (oItem != null)
            {
                // queue matches item_id against the document id, so the item id is taken as the
                // document to assign.
                IDfId oDocumentId = oItem.getItemId();
                manualAssign(oDocumentId, oCategoryId, strUser, true);

                // Dismissal comes only after the assignment has succeeded. If manualAssign throws,
                // the item stays in the queue.
                if (fDismissQueueItem)
                {
                    dismissFromQueue(oItemId, strUser);
                }
            }
            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }

    /**
     * Processes every item against every category. The inner calls pass false for dismissal, so an
     * item is not dismissed before its remaining categories are assigned; when fDismissQueueItem
     * is set, each item is dismissed once after its inner loop. Each inner call begins and commits
     * its own transaction when none is active.
     */
    public void assignFromQueue(Vector oItemIds, Vector oCategoryIds, String strUser,
            boolean fDismissQueueItem) throws CiException
    {
        int iDocCount = oItemIds.size();
        int iCatCount = oCategoryIds.size();

        for (int i = 0; i < iDocCount; i++)
        {
            IDfId oItemId = (IDfId) oItemIds.elementAt(i);
            for (int k = 0; k < iCatCount; k++)
            {
                IDfId oCategoryId = (IDfId) oCategoryIds.elementAt(k);
                assignFromQueue(oItemId, oCategoryId, strUser, false);
            }
            if (fDismissQueueItem)
            {
                dismissFromQueue(oItemId, strUser);
            }
        }
    }

    /**
     * Approves one assignment. fCreateNew is true, so a pair with no assignment gets a new object,
     * which the state machine's result may then save.
     */
    public void manualConfirm(IDfId oDocumentId, IDfId oCategoryId, String strUser)
            throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, "active");
            loadAssignment(oDocAssignInfo, true, false);

            manualApproveHelper(oDocAssignInfo, strUser, true, true);

            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Batch approval with one transaction and one document save per document, following the same
     * reuse of the info object as the batch manualAssign.
     */
    public void manualConfirm(Vector oDocumentIds, Vector oCategoryIds, String strUser)
            throws CiException
    {
        try
        {
            int iDocCount = oDocumentIds.size();
            int iCatCount = oCategoryIds.size();
            
            IDfId oDocumentId;
            IDfId oCategoryId;
            IDocAssignInfo oDocAssignInfo = null;
            boolean fOwnsTransaction = false;
            
            for (int i = 0; i < iDocCount; i++)
            {
                oDocumentId = (IDfId) oDocumentIds.elementAt(i);
                
                fOwnsTransaction = beginImpersonatedTransaction();
                
                // For the first assignment, load the whole docassigninfo
                // For subsequent assignments for this same doc, just switch
                // the categoryId and call loadAssignment with fKeepDocument == true
                // to avoid reloading the document.
                for (int k = 0; k < iCatCount; k++)
                {
                    oCategoryId = (IDfId) oCategoryIds.elementAt(k);
                    
                    if (k == 0)
                    {
                        oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, "active");
                        loadAssignment(oDocAssignInfo, true, false);
                    }
                    else
                    {
                        oDocAssignInfo.setCategoryId(oCategoryId);
                        loadAssignment(oDocAssignInfo, true, true);
                    }
                     
                    manualApproveHelper(oDocAssignInfo, strUser, true, false);
                }
                
                // Safe save to handle the case where the doc has been checked out elsewhere
                safeSaveDocument(oDocAssignInfo.getDocument());
                
                if (fOwnsTransaction)
                    commitImpersonatedTransaction();
            }
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Rejects one assignment. No assignment object is created when the pair has none.
     */
    public void manualReject(IDfId oDocumentId, IDfId oCategoryId, String strUser)
            throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, "active");
            loadAssignment(oDocAssignInfo, false, false);

            manualApproveHelper(oDocAssignInfo, strUser, false, true);

            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Batch rejection, with one transaction and one deferred document save per document.
     */
    public void manualReject(Vector oDocumentIds, Vector oCategoryIds,
            String strUser) throws CiException
    {
        try
        {            
            int iDocCount = oDocumentIds.size();
            int iCatCount = oCategoryIds.size();
            
            IDfId oDocumentId;
            IDfId oCategoryId;
            IDocAssignInfo oDocAssignInfo = null;
            boolean fOwnsTransaction = false;
            
            for (int i = 0; i < iDocCount; i++)
            {
                oDocumentId = (IDfId) oDocumentIds.elementAt(i);
                
                fOwnsTransaction = beginImpersonatedTransaction();
                
                // For the first assignment, load the whole docassigninfo
                // For subsequent assignments for this same doc, just switch
                // the categoryId and call loadAssignment with fKeepDocument == true
                // to avoid reloading the document.
                for (int k = 0; k < iCatCount; k++)
                {
                    oCategoryId = (IDfId) oCategoryIds.elementAt(k);
                    
                    if (k == 0)
                    {
                        oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, "active");
                        loadAssignment(oDocAssignInfo, false, false);
                    }
                    else
                    {
                        oDocAssignInfo.setCategoryId(oCategoryId);
                        loadAssignment(oDocAssignInfo, false, true);
                    }
                    
                    manualApproveHelper(oDocAssignInfo, strUser, false, false);
                }
                
                // Safe save to handle the case where the doc has been checked out elsewhere                
                safeSaveDocument(oDocAssignInfo.getDocument());
                
                if (fOwnsTransaction)
                    commitImpersonatedTransaction();
            }
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Returns true only when this call started the transaction, so the caller knows it must
     * commit. Nested callers get false and leave the commit to the owner.
     */
    private boolean beginImpersonatedTransaction() throws DfServiceException
    {
        IDfSessionManager oMgr = getImpersonationSessionMgr();
        if (!oMgr.isTransactionActive())
        {
            oMgr.beginTransaction();
            return true;
        }
        
        return false;
    }

    /**
     * Commits only if a transaction is active. Callers guard this call with the flag returned by
     * beginImpersonatedTransaction, so only the owner commits.
     */
    private void commitImpersonatedTransaction() throws DfServiceException
    {
        IDfSessionManager oMgr = getImpersonationSessionMgr();
        if (oMgr.isTransactionActive())
        {
            oMgr.commitTransaction();
        }
    }

    /**
     * Logs and swallows abort failures, so the exception rethrown by the caller's catch block is
     * the original one rather than the abort error.
     */
    private void abortImpersonatedTransaction()
    {
        try
        {
            IDfSessionManager oMgr = getImpersonationSessionMgr();
            if (oMgr.isTransactionActive())
            {
                oMgr.abortTransaction();
            }
        }
        catch (DfServiceException e)
        {
            LogUtil.error(this, "CI.Error.AbortTransaction", null, e);
        }
    }

    // Checked-out documents are saved keeping their lock
    private void safeSaveDocument(IDfSysObject oDocument) throws DfException
    {
        if (oDocument.isCheckedOut())
            oDocument.saveLock();
        else
            oDocument.save();
    }

    /**
     * Applies the calculated assignment result: destroys or saves the
     * category assignment and updates the document links/attributes.
     */
    private void manageAssignment(IDocAssignInfo oDocAssignInfo, IAssignResult oAssignResult,
            IDfId oRunId, int iRelevance, String strModifier) throws DfException
    {
        // An invalid result from the state machine means the action does not apply in the current
        // state. Nothing is saved or destroyed, and the document is left untouched.
        if (!oAssignResult.getIsValidResult())
            return;

        // Rollback results skip the destroy check. A rollback destroys the assignment only when
        // the previous state is empty, which is handled next.
        boolean fIsRollback = oAssignResult.getNewState().getIsRallback();
        boolean fDestroy = !fIsRollback && isDestroyAssignment(oAssignResult);
        ICategoryAssign oAssignment = oDocAssignInfo.getCategoryAssign();

        // Rolling back to an empty previous state means the assignment goes away
        if (fIsRollback && !fDestroy)
        {
            IAssignState oPrevState = oDocAssignInfo.getPrevState();
            // An empty previous status is also what loadAssignment stores for a pair with no
            // stored assignment. Rolling back to it removes the assignment rather than saving an
            // empty status.
            if (oPrevState.getStatus().equals(""))
                fDestroy = true;
        }

        if (fDestroy && oAssignment != null)
        {
            oAssignment.destroy();
        }
        else
        {
            // For a rollback, the saved status is the previous state, so the assignment returns to
            // what it was before the last change. saveAssignment then records the current status
            // as the new previous one.
            if (fIsRollback)
                oAssignResult.setNewState(oDocAssignInfo.getPrevState());
            saveAssignment(oDocAssignInfo, oAssignResult, oRunId, iRelevance, strModifier);
        }

        // Runs after the assignment has been saved or destroyed, so the folder link and the target
        // attribute follow the result's new assigned flag.
        manageDocumentUpdates(oDocAssignInfo, oAssignResult, false);
    }

    /**
     * Decides whether the new status removes the assignment record. "removed_auto" always destroys
     * it. "removed_manual" or "removed_approved" destroys it only when auto processing is
     * disabled; with auto enabled the check falls through to the "removed_auto" comparison and
     * returns false. Any other status keeps the record.
     */
    private boolean isDestroyAssignment(IAssignResult oAssignResult) throws CiException
    {
        IAssignState oNewState = oAssignResult.getNewState();
        String strNewStatus = oNewState.getStatus();

        // Manual removals destroy the assignment only when auto processing is disabled
        if ((!strNewStatus.equals("removed_manual") && !strNewStatus.equals("removed_approved"))
                || mCiSharedInfo.getConfigurationMgr().isAutoProcessingEnabled())
        {
            return strNewStatus.equals("removed_auto");
        }

        return true;
    }

    /**
     * Copies the result into the assignment object and saves it. A new object first receives its
     * category, the document's chronicle id and the assign type. An existing object first moves
     * its current status and modifier into the previous fields, which loadAssignment later reads
     * as the previous state for a rollback.
     */
    private void saveAssignment(IDocAssignInfo oDocAssignInfo, IAssignResult oAssignResult,
            IDfId oRunId, int iRelevance, String strModifier) throws DfException
    {
        ICategoryAssign oAssignment = oDocAssignInfo.getCategoryAssign();
        IDfSysObject oDocument = oDocAssignInfo.getDocument();
        IDfId oCategoryId = oDocAssignInfo.getCategoryId();
        String strAssignType = oDocAssignInfo.getAssignType();
        String strAssignStatus = oAssignResult.getNewState().getStatus();
        boolean fIsAssigned = oAssignResult.getNewState().getIsAssigned();
        boolean fIsActiveRun = "active".equals(strAssignType);

        if (oDocAssignInfo.getIsNew())
        {
            oAssignment.setCategoryId(oCategoryId);
            oAssignment.setChronicleId(oDocument.getChronicleId());
            if (strAssignType != null)
                oAssignment.setAssignType(strAssignType);
        }
        else
        {
            oAssignment.setPrevAssignStatus(oAssignment.getAssignStatus());
            oAssignment.setPrevModifier(oAssignment.getModifier());
        }

        // The document id is refreshed on every save. The chronicle id, set only on new objects,
        // stays the lookup key that loadAssignment uses.
        oAssignment.setDocumentId(oDocument.getObjectId());
        oAssignment.setAssignStatus(strAssignStatus);
        oAssignment.setRelevance(iRelevance);
        oAssignment.setModifier(strModifier);

        // Example: a new state that is assigned, under assign type "active", sets the active flag.
        // The same state under "test" clears it.
        if (fIsAssigned && fIsActiveRun)
            oAssignment.setActiveAssignment(true);
        else
            oAssignment.setActiveAssignment(false);

        // A null run id, as the manual helpers pass, leaves any run id stored earlier in place.
        if (oRunId != null)
            oAssignment.setRunId(oRunId);

        oAssignment.save();
    }

    /**
     * Brings the document's folder link and target attribute in line with the new assigned flag.
     * The document is saved only when the info object asks for it; batch callers pass false and
     * save once themselves. A null result, as clearAssignment passes, or fAssignmentDestroyed set
     * to true both count as not assigned, so the link and the attribute value are removed.
     */
    private void manageDocumentUpdates(IDocAssignInfo oDocAssignInfo, IAssignResult oAssignResult,
            boolean fAssignmentDestroyed) throws DfException
    {
        boolean fLinkEnabled = mCiSharedInfo.getConfigurationMgr().getAssignAsLink();
        boolean fAttrEnabled = mCiSharedInfo.getConfigurationMgr().getAssignAsAttribute();
        boolean fSaveDocument = oDocAssignInfo.getSaveDocument();
        String strAssignType = oDocAssignInfo.getAssignType();
        boolean fIsActiveRun = strAssignType.equals("active");

        // Only active assignments touch the document itself
        if (!fIsActiveRun)
            return;

        boolean fNewAssigned = oAssignResult != null && oAssignResult.getNewState().getIsAssigned();

        if (fLinkEnabled)
            manageLink(oDocAssignInfo, !fAssignmentDestroyed && fNewAssigned);

        if (fAttrEnabled)
            updateTargetAttribute(oDocAssignInfo, !fAssignmentDestroyed && fNewAssigned);

        if (fSaveDocument)
            safeSaveDocument(oDocAssignInfo.getCurrentDocument());
    }

    /**
     * The category object is passed where a folder is expected, so assigning as a link files the
     * document inside the category itself.
     */
    private void manageLink(IDocAssignInfo oDocAssignInfo, boolean fNewAssigned) throws DfException
    {
        IDfSysObject oDocument = oDocAssignInfo.getCurrentDocument();
        ICategory oCategory = oDocAssignInfo.getCategory();
        manageLink(oDocument, oCategory, fNewAssigned);
    }

    /**
     * Links the document to the folder if fAdd is true, otherwise unlinks it.
     */
    private void manageLink(IDfSysObject oDocument, IDfFolder oFolder, boolean fAdd) throws DfException
    {
        // Scans the document's folder ids for the target. It links only when the target is absent
        // and unlinks only when it is present, so repeated calls with the same flag change
        // nothing. Example: for a document in folders A and C, with target C and fAdd false, the
        // scan finds C at index 1 and unlinks it.
        IDfId oTargetId = oFolder.getObjectId();
        int iLinkCount = oDocument.getFolderIdCount();
        boolean fFound = false;

        for (int iFolder = 0; iFolder < iLinkCount; iFolder++)
        {
            IDfId oFolderId = oDocument.getFolderId(iFolder);
            if (oTargetId.compareTo(oFolderId) == 0)
            {
                fFound = true;
                break;
            }
        }

        if (fFound && !fAdd)
            oDocument.unlink(oTargetId.getId());

        if (!fFound && fAdd)
            oDocument.link(oTargetId.getId());
    }

    /**
     * Adds or removes the category name in the target attribute defined
     * by the category's class.
     */
    private void updateTargetAttribute(IDocAssignInfo oDocAssignInfo, boolean fNewAssigned)
            throws DfException
    {
        IDfSysObject oDocument = oDocAssignInfo.getCurrentDocument();
        ICategory oCategory = oDocAssignInfo.getCategory();
        IDfId oClassId = oCategory.getClassId();
        IDfSession oSession = null;
        ICategoryClass oClass = null;
        boolean fFound = false;

        if (oClassId == null)
            return;

        oSession = oDocument.getSession();
        try
        {
            oClass = (ICategoryClass) oSession.getObject(oClassId);
        }
        catch (DfException e)
        {
            return;
        }

        String strTargetAttribute = oClass.getTargetAttribute();
        if (strTargetAttribute == null || strTargetAttribute.length() == 0)
            return;

        if (!oDocument.hasAttr(strTargetAttribute))
            return;

        boolean fRepeating = oDocument.isAttrRepeating(strTargetAttribute);
        String strValue = oCategory.getObjectName();

        if (!fRepeating)
        {
            throw new CiException(10005, CiRes.getString(
                    "CI.Error.NonRepeatingTargetAttribute", strTargetAttribute,
                    oClass.getObjectName(), oDocument.getType().getName()));
        }

        // Values longer than the attribute allows are truncated
        int iIndex;
        // findString may reject a name longer than the attribute allows. Both exception types are
        // handled the same way: the name is cut to the allowed length and searched again, so any
        // later append stores the shortened value. Example: with an allowed length of 32, a
        // 40-character name keeps its first 32 characters.
        try
        {
            iIndex = oDocument.findString(strTargetAttribute, strValue);
        }
        catch (ValueLengthException e)
        {
            int allowedLength = oDocument.getAttr(oDocument.findAttrIndex(strTargetAttribute))
                    .getAllowedLength(strValue);
            strValue = strValue.substring(0, allowedLength);
            iIndex = oDocument.findString(strTargetAttribute, strValue);
        }
        catch (DfAttributeValueException e)
        {
            int allowedLength = oDocument.getAttr(oDocument.findAttrIndex(strTargetAttribute))
                    .getAllowedLength(strValue);
            strValue = strValue.substring(0, allowedLength);
            iIndex = oDocument.findString(strTargetAttribute, strValue);
        }

        // A non-negative index means the name is already present, and removal uses that index.
        // Append happens only when the name is absent, so this method does not add a second copy.
        if (iIndex >= 0)
            fFound = true;

        if (fFound && !fNewAssigned)
            oDocument.remove(strTargetAttribute, iIndex);

        if (!fFound && fNewAssigned)
            oDocument.appendString(strTargetAttribute, strValue);
    }
    
    
    /**
     * Asks the production server for docset info. The client manager is released in every case,
     * including when sendCommand throws.
     */
    public IDocsetInfo getDocsetInfo(IDfId docsetId) throws CiException
    {
        CISClientManager manager = mCiSharedInfo.getCISClientMgr("production");
        try 
        {
            String id = docsetId.getId();
            GetDocsetInfoCommand command = CommandFactory.createGetDocsetInfoCommand(id);
            manager.sendCommand(command);
            return command.getDocsetInfo();
        }
        finally 
        {
            manager.release();
        }
    }
    
    
    /**
     * Sends a stop-scheduling request with the given timeout to the production server. It returns
     * the command's report of whether the docset terminated, and releases the manager afterwards.
     */
    public boolean stopSchedulingDocset(IDfId docsetId, long terminationTimeout) throws CiException
    {
        CISClientManager manager = mCiSharedInfo.getCISClientMgr("production");
        try 
        {
            String id = docsetId.getId();
            StopSchedulingDocsetCommand command = CommandFactory.createStopSchedulingDocsetCommand(id, terminationTimeout);
            manager.sendCommand(command);
            return command.isDocsetTerminated();
        }
        finally 
        {
            manager.release();
        }
    }

    /**
     * Clears assignments by category. Clears all assignments immediately below
     * the supplied ICategory. If fClearChildren is true, then all assignments
     * for the category and also all assignments for valid children of the
     * category are cleard.
     * 
     * @param oCategoryId
     * @param strStatus
     * @param strAssignType
     * @param fClearChildren
     * @return - HashTable containing counts of assignments cleared.
     */
    public Hashtable clearAssignmentsByCategory(IDfId oCategoryId, String strStatus,
            String strAssignType, boolean fClearChildren) throws CiException
    {
        // Defaults fClearCiServerDocModels to true.
        return clearAssignmentsByCategory(oCategoryId, strStatus, strAssignType, fClearChildren, true);
    }

    /**
     * Clears assignments by category.
     * Clears all assignments immediately below the supplied ICategory.  If fClearChildren
     * is true, then all assignments for the category and also all assignments for valid children
     * of the category are cleard.
     *
     * @param oCategoryId
     * @param strStatus
     * @param strAssignType
     * @param fClearChildren
     * @param fClearCiServerDocModels
     * @return - HashTable containing counts of assignments cleared.
     */
    public Hashtable clearAssignmentsByCategory(
        IDfId oCategoryId,
        String strStatus,
        String strAssignType,
        boolean fClearChildren,
        boolean fClearCiServerDocModels) throws CiException
    {
        // Fetches the category through the impersonation manager and queries its assignments,
        // including those of descendant categories when fClearChildren is set. Each row is cleared
        // through clearResults, which returns the count table.
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
        ICategory oCategory = null;
        IDfCollection oResults = null;
        Hashtable oReturnInfo = null;
        
        try
        {
            oSession = oSessionMgr.getSession(
                mCiSharedInfo.getDocbaseName());
            oCategory = (ICategory)oSession.getObject(oCategoryId);
            
            // The collection is closed in its own finally block before the outer finally releases
            // the session.
            try
            {
            	oResults = loadAssignmentsByCategory(
                    oSession, oCategory, strStatus, strAssignType, fClearChildren);
            	oReturnInfo = clearResults(oResults);
            }
            finally
            {
            	if (oResults != null)
            		oResults.close();
            }
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
        
        return oReturnInfo;
    }

    /**
     * Clears assignments by docset. Clears all assignments that were created as
     * a result of a runthrough by the specified docset.
     * 
     * @param oDocsetId
     * @param strStatus
     * @param strAssignType
     * @return
     * @throws CiException
     */
    public Hashtable clearAssignmentsByDocset(IDfId oDocsetId, String strStatus,
            String strAssignType) throws CiException 
    {
        // Defaults fClearCiServerDocModels to true.
        return clearAssignmentsByDocset(oDocsetId, strStatus, strAssignType, true);
    }
    
    /**
     * Clears assignments by docset.
     * Clears all assignments that were created as a result of a runthrough by the
     * specified docset.
     *
     * @param oDocsetId
     * @param strStatus
     * @param strAssignType
     * @param fClearCiServerDocModels
     * @return
     * @throws CiException
     */
    public Hashtable clearAssignmentsByDocset(
        IDfId oDocsetId,
        String strStatus,
        String strAssignType,
        boolean fClearCiServerDocModels) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
        IDocset oDocSet = null;
        IDfCollection oResults = null;
        Hashtable oReturnInfo = null;
        
        // Chooses which servers to clear. "active" clears production only, "test" clears
        // development only, and any other value, "%" or null included, clears both.
        boolean clearTest = true;
        boolean clearProd = true;
        if ("active".equals(strAssignType))
        {
            clearTest = false;
        }
        else if ("test".equals(strAssignType))
        {
            clearProd = false;
        }
        
        try
        {
            // Before the docbase clear, each chosen server is sent a server-version command. After
            // the clear, each is sent a clear-assignments command for this docset in the matching
            // execution mode.
            if (fClearCiServerDocModels)
            {
                if (clearTest)
                {
                    mCiSharedInfo.getCISClientMgr("development")
                    .sendCommand(CommandFactory.createServerVersionStringCommand(0));
                }
                
                if (clearProd)
                {
                    mCiSharedInfo.getCISClientMgr("production")
                    .sendCommand(CommandFactory.createServerVersionStringCommand(0));
                }
            }
            
            oSession = oSessionMgr.getSession(
                mCiSharedInfo.getDocbaseName());
            
            oDocSet = (IDocset)oSession.getObject(oDocsetId);
            
            try
            {
                // loadAssignmentsByDocset returns null when the docset has never run; clearResults
                // then reports a count of zero.
                oResults = loadAssignmentsByDocset(oSession, oDocSet, strStatus, strAssignType);
                oReturnInfo = clearResults(oResults);
            }
            finally
            {
            	if (oResults != null)
            		oResults.close();
            }
            
            if (fClearCiServerDocModels)
            {
                if (clearTest)
                {
                    mCiSharedInfo.getCISClientMgr("development")
                    .sendCommand(CommandFactory.createClearAssignmentsDocsetCommand(
                        oDocsetId.toString(), CommandExecutionMode.TEST));
                }
                
                if (clearProd)
                {
                    mCiSharedInfo.getCISClientMgr("production")
                    .sendCommand(CommandFactory.createClearAssignmentsDocsetCommand(
                        oDocsetId.toString(), CommandExecutionMode.PRODUCTION));
                }
            }
            
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
            // Both client managers are released in every case, even when only one of them was used
            // or no server models were cleared.
            mCiSharedInfo.getCISClientMgr("development").release();
            mCiSharedInfo.getCISClientMgr("production").release();
        }
        
        return oReturnInfo;
    }
    
    /**
     * Requests style 1, which fills only the category entries tested for in suggestMetadata.
     */
    public IMetadataSet suggestCategories(IDfId documentId, IDfId docsetId, String host) throws CiException
    {
        // Categories only
        return suggestMetadata(documentId, docsetId, 1, host);
    }
    
    /**
     * Requests style 2, which fills only the attribute entries.
     */
    public IMetadataSet suggestAttributes(IDfId documentId, IDfId docsetId, String host) throws CiException
    {
        // Attributes only
        return suggestMetadata(documentId, docsetId, 2, host);
    }
    
    /**
     * Style 255 sets every bit tested in suggestMetadata, including bit 4, which gates the
     * folder-link entries.
     */
    public IMetadataSet suggestMetadata(IDfId documentId, IDfId docsetId, String host) throws CiException
    {
        // All metadata
        return suggestMetadata(documentId, docsetId, 255, host);
    }
    
    /**
     * Ask server to suggest classifications metadata for the given document.  The server
     * is expected to class the doc and store the classifications.  The method uses
     * the "style" parameter to determine what info to fetch.  The style can be
     * set to a combination of vales, to get a set containing information
     * from all the sources requested.
     * 
     * @param documentId - id of doc to classify
     * @param docsetId - id of docset that caused classify request
     * @param style - bitmask indicating what types of suggestions
     * @param host - server to communicate with
     * @return
     */
    public IMetadataSet suggestMetadata(
        IDfId documentId, IDfId docsetId, int style, String host)
        throws CiException
    {
        // A null docset id is passed to the server command as null.
        String strDocsetId = (docsetId==null)? null: docsetId.toString();
        ClassifyDocumentCommand command = 
            CommandFactory.createClassifyDocumentCommand(
                documentId.toString(), strDocsetId
        );

        CISClientManager cisClientMgr = mCiSharedInfo.getCISClientMgr(host);
        try 
        {
            cisClientMgr.sendCommand(command);
        }
        finally
        {
            // The manager is released before any result is read, because the results stay in the
            // command object after sending.
            cisClientMgr.release();
        }
     // Check if we have errors while executing ClassifyDocumentCommand 
        if (command.hasProcessingError())
        {
            // A processing error reported by the server becomes a CiException even though the send
            // itself completed.
            throw new CiException(command.getProcessingException(), 20004);
        }
        
        // The result IMetadataSet to return
        IMetadataSet metadataSet = new MetadataSet(); 
        
        int categoryAssignmentCount;
        
        // Folder-link entries are produced only when bit 4 is set and dm_ci_config has
        // assign_as_link set. Each assigned category becomes one entry whose path is the
        // category's first folder path in the docbase, read through the impersonation session.
        try
        {               
            // If docbase folder-assigned, add the folder
            if ( ((style & 4) != 0) && 
                isAssignAsLinkEnabled() )
            {
                // CI Server has added the categories as folders

                // Handle on docbase Folders assignment with suggest
                String strDocbaseFolder = "";
                String categoryId = "";
                
                categoryAssignmentCount = command.getAssignmentCount();
                
                IFolderLinkMetadata oFolderLinkMetadata = null;
                
                // Loop through all categories
                for (int i = 0; i < categoryAssignmentCount; i++)
                {
                    categoryId = command.getCategoryId(i);
                    strDocbaseFolder = getCategoryPath(categoryId);                        
                    
                    oFolderLinkMetadata = new FolderLinkMetadata();
                    oFolderLinkMetadata.setSource("CI Server");
                    oFolderLinkMetadata.setMethod(1);
                    oFolderLinkMetadata.setFolderpath(strDocbaseFolder);
                    metadataSet.addMetadata((IMetadataElement) oFolderLinkMetadata);
                }
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        
        // Bit 1 adds one category entry per server assignment, with its id, name and confidence.
        // The entry is marked as a candidate when the assignment's strength is CANDIDATE_ASSIGN.
        if ( (style & 1) != 0)
        {
            // Stash the classification info into category metadata objects
            ICategoryMetadata categoryMetadata;
            ClassifyDocumentCommand.AssignmentStrength assignmentStrength;
            
            categoryAssignmentCount = command.getAssignmentCount();
            for (int i = 0; i < categoryAssignmentCount; i++)
            {
                categoryMetadata = metadataSet.newCategoryMetadata();
                categoryMetadata.setCategoryId(command.getCategoryId(i));
                categoryMetadata.setCategoryName(command.getCategoryName(i));
                categoryMetadata.setRelevance(
                    command.getAssignmentConfidence(i)
                );
                
                // Was this assigned to a category (candidate) or merely a candidate assignment
                assignmentStrength = command.getAssignmentStrength(i);
                categoryMetadata.setIsCandidate(
                    assignmentStrength.equals(
                    ClassifyDocumentCommand.AssignmentStrength.CANDIDATE_ASSIGN) );
                metadataSet.addMetadata(categoryMetadata);
            }
        }
        
        // Bit 2 adds every server property as an attribute entry, then one entry per target
        // attribute built from the on-target assignments. Example: on-target assignments to
        // categories A and B that both name target attribute T produce a single entry T with the
        // value "A,B". Candidate assignments add nothing here.
        if ( (style & 2) != 0 )
        {
            // Read the name/value pairs into IAttributeMetadata objects
            Iterator<String> propertyNames = 
                command.getPropertyNames();
            while (propertyNames.hasNext() )
            {
                // Unpack property name-value pairs
                String name = propertyNames.next();
                
                IAttributeMetadata propertyMetadata = 
                    metadataSet.newAttributeMetadata();
                propertyMetadata.setAttrName(name);
                propertyMetadata.setSource("CI Server");
                propertyMetadata.setMethod(11);
                propertyMetadata.setString(
                    command.getPropertyValue(name)
                );
                metadataSet.addMetadata(propertyMetadata);
            }
             
            // Generate name-value pairs from any On-Target assignments
            Map<String,StringBuilder> targetAttrValues =
                    new HashMap<String,StringBuilder>(20);
           
            categoryAssignmentCount = command.getAssignmentCount();
            for (int i = 0; i < categoryAssignmentCount; i++)
            {
                ClassifyDocumentCommand.AssignmentStrength 
                    assignmentStrength = command.getAssignmentStrength(i);
                if (assignmentStrength.equals(
                    ClassifyDocumentCommand.AssignmentStrength.ON_TARGET_ASSIGN) )
                {
                    String targetAttribute = command.getTargetAttribute(i);
                    String assignedCategory = command.getCategoryName(i);
                    // The map groups values by target attribute, so names for the same attribute
                    // are joined with commas in assignment order.
                    StringBuilder targetAttrValue = targetAttrValues.get(targetAttribute);
                    if (targetAttrValue == null)
                    {
                        targetAttrValue = new StringBuilder(assignedCategory);
                        targetAttrValues.put(targetAttribute, targetAttrValue);
                    }
                    else
                    {
                        targetAttrValue.append(',').append(assignedCategory);
                    }
                }
            }
            
            // Read the name/value pairs into IAttributeMetadata objects
            String targetAttribute;
            // HashMap iteration order is unspecified, so these attribute entries are added in no
            // set order.
            for (Map.Entry<String,StringBuilder> targetAttr : targetAttrValues.entrySet())
            {
                targetAttribute = targetAttr.getKey();
                String targetAttrValue = targetAttr.getValue().toString();
                
                IAttributeMetadata propertyMetadata = 
                    metadataSet.newAttributeMetadata();
                propertyMetadata.setAttrName(targetAttribute);
                propertyMetadata.setSource("CI Server");
                propertyMetadata.setMethod(1);
                propertyMetadata.setString(targetAttrValue);
                metadataSet.addMetadata(propertyMetadata);
            }
        }
        
        return metadataSet;
    }
    
    /**
     * Create a new production run for automatic processing.
     * Optionally synchronizes the run and database docset.
     * Note: Requires Docbase session
     * 
     * @param session
     * @param strName
     * @param oDocsetId
     * @param strUser
     * @param fSetRunNow
     * @param fAutoSyncDocset
     * @param fAutoSyncTax
     * @return
     * @throws CiException
     */
    public IDocsetRun createProductionRun(
            IDfSession session,
            String strName,
            IDfId oDocsetId,
            String strUser,
            boolean fSetRunNow,
            boolean fAutoSyncDocset,
            boolean fAutoSyncTax
    ) throws CiException
    {
        // Creates the run in a transaction on the given session, owned only when none was active,
        // and commits it. It then optionally synchronizes the docset with the production server,
        // which must report status 10; any other status throws 10010. Because the commit comes
        // first, a failed synchronization leaves the new run in place.
        boolean ownTransactionCreated = false;
        IDocsetRun oDocsetRun = null;
        int iStatus = 0;
        boolean transactionFinished = false;

        try
        {
            ownTransactionCreated = beginTransaction(session);
            oDocsetRun = createRun(session, strName, oDocsetId,
                    "production", strUser, null, fSetRunNow);
            if (ownTransactionCreated)
            {
                commitTransaction(session);
                transactionFinished = true;
            }
            
            if (fAutoSyncDocset)
            {
                iStatus = mCiSharedInfo.getSynchronizer().processDocset(
                        oDocsetId, "production");
                if (iStatus != 10)
                    throw new CiException(
                            10010,
                            CiRes.getString("CI.Error.SyncFailedAtProcessDocset",
                                    strName, String.valueOf(iStatus)));
            }
            
            if (transactionFinished)
            {
                // After an owned commit, the run is fetched again through a fresh session. Without
                // ownership, the object returned by createRun is handed back as is.
                oDocsetRun = reloadDocsetRunWithNewSession(oDocsetRun);
            }
            
            return oDocsetRun;
        }
        catch (CiException e)
        {
            // Only an owned transaction that has not yet committed is aborted, so an outer
            // transaction begun by the caller is left for that caller to handle.
            if (ownTransactionCreated && !transactionFinished)
                abortTransaction(session);
            e.printStackTrace();
            throw e;
        }
        catch (Throwable e)
        {
            if (ownTransactionCreated && !transactionFinished)
            {
                abortTransaction(session);
            }
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Create a new production run for automatic processing.
     * Optionally synchronizes the run and database docset.
     * 
     * @param strName
     * @param oDocsetId
     * @param strUser
     * @param fSetRunNow
     * @param fAutoSyncDocset
     * @param fAutoSyncTax
     * @return
     * @throws CiException
     */
    public IDocsetRun createProductionRun(
            String strName, IDfId oDocsetId, String strUser,
            boolean fSetRunNow, boolean fAutoSyncDocset, boolean fAutoSyncTax
    ) throws CiException
    {
        // Wraps the session overload with a session from the ordinary manager, released
        // afterwards.
        IDfSessionManager sessionMgr = getSessionMgr();
        IDfSession session = null;
        IDocsetRun docsetRunResult = null;
        try
        {
            session = sessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            docsetRunResult = createProductionRun(
                    session, strName, oDocsetId, strUser,
                    fSetRunNow, fAutoSyncDocset, fAutoSyncTax);
        }
        catch(DfServiceException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (session != null)
                getSessionMgr().release(session);
        }
        return docsetRunResult;
    }

    /**
     * 
     * Create a new test run for a single taxonomy. Optionally synchronizes
     * tax/docset with ci server models
     * 
     * @param strName
     * @param oDocsetId
     * @param strUser
     * @param oTaxonomy
     * @param fSetRunNow
     * @param fAutoSyncDocset
     * @param fAutoSyncTax
     * @return
     * @throws CiException
     */
    public IDocsetRun createTestRun(String strName, IDfId oDocsetId,
            String strUser, ITaxonomy oTaxonomy, boolean fSetRunNow,
            boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException
    {
        // Call the version which takes a collection of taxonomies
        // Use a temporary collection to convert the single taxonomy to a collection
        Collection<IDfId> taxonomies = null;

        // A null taxonomy leaves the collection null, and createRun then stores no taxonomy ids.
        if (oTaxonomy != null)
        {
            taxonomies = new HashSet<IDfId>(1);
            try
            {
                taxonomies.add(oTaxonomy.getObjectId());
            }
            catch (DfException e)
            {
                e.printStackTrace();
                throw new CiException(e);
            }
        }

        return createTestRun(strName, oDocsetId, strUser, taxonomies,
                fSetRunNow, fAutoSyncDocset, fAutoSyncTax);
    }

    /**
     * 
     * Create a new test run for a list of taxonomies. Optionally synchronizes
     * taxonomies/docset with ci server models
     * 
     * @param strName
     * @param oDocsetId
     * @param strUser
     * @param taxonomies Collection of IDfId's that refer to the taxonomies
     * @param fSetRunNow
     * @param fAutoSyncDocset
     * @param fAutoSyncTax
     * @return
     * @throws CiException
     */
    public IDocsetRun createTestRun(String strName, IDfId oDocsetId,
            String strUser, Collection<IDfId> taxonomies, boolean fSetRunNow,
            boolean fAutoSyncDocset, boolean fAutoSyncTax) throws CiException
    {
        // Works like the production run, but uses the ordinary session manager's transaction and
        // the session-less createRun, and synchronizes with the development server. On any
        // failure, abortTransaction aborts the manager's active transaction if there is one.
        IDocsetRun oDocsetRun;
        int iStatus = 0;
        boolean transactionFinished = false;

    	try
        {
    	    boolean fOwnsTransaction = beginTransaction();
            oDocsetRun = createRun(
                    strName, oDocsetId, "test", strUser, taxonomies, fSetRunNow);
            if (fOwnsTransaction)
            {
                commitTransaction();
                transactionFinished = true;
            }
            
            // Synch the CI Server Object for the dm_docset identified by oDocsetId with runtype test
            if (fAutoSyncDocset)
            {
                iStatus = mCiSharedInfo.getSynchronizer().processDocset(
                        oDocsetId, "development");
                if (iStatus != 10)
                {
                    throw new CiException(
                            10010,
                            CiRes.getString("CI.Error.SyncFailedAtProcessDocset",
                                    strName, String.valueOf(iStatus)));
                }
            }
            
            if (transactionFinished)
            {
                oDocsetRun = reloadDocsetRunWithNewSession(oDocsetRun);
            }
            
            return oDocsetRun;
        }
        catch (CiException e)
        {
            abortTransaction();
            e.printStackTrace();
            throw e;
        }
        catch (Throwable e)
        {
            abortTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Updates the run in a transaction on the given session; the finally block aborts an owned
     * transaction that did not commit. After a commit it fetches the run again, and then
     * optionally sends a synchronize command for the run's docset to the client manager looked up
     * by the run's run type.
     */
    public IDocsetRun updateRun(IDfSession session, IDocsetRun oDocsetRun, String strUser,
            boolean fSetRunNow, boolean fIgnoreRunStatus, boolean fAutoSyncDocset,
            boolean fAutoSyncTax) throws CiException
    {
        boolean ownTransactionCreated = false;
        boolean transactionFinished = false;

        try
        {
            ownTransactionCreated = beginTransaction(session);
            oDocsetRun = updateRun(session, oDocsetRun, strUser, fSetRunNow, fIgnoreRunStatus);
            if (ownTransactionCreated)
            {
                commitTransaction(session);
                transactionFinished = true;
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (ownTransactionCreated && !transactionFinished)
            {
                abortTransaction(session);
            }
        }
        
        if (transactionFinished)
        {
            oDocsetRun = reloadDocsetRunWithNewSession(oDocsetRun);
        }
        
        // The synchronization runs after the update is committed, so a synchronization failure
        // (10003) does not undo the update.
        if (fAutoSyncDocset)
        {
            try
            {
                IDfId docSetId = oDocsetRun.getDocsetId();
                Command command = CommandFactory.createSynchronizeDocSetCommand(
                    docSetId.toString(), fSetRunNow
                );
                CISClientManager cisClientMgr = mCiSharedInfo.getCISClientMgr(oDocsetRun.getRunType());
                try 
                {
                    cisClientMgr.sendCommand(command);
                }
                finally
                {
                    cisClientMgr.release();
                }
            }catch (DfException e){
                throw new CiException(e, 10003);
            }
        }
        
        return oDocsetRun;
    }

    /**
     * Session-managed wrapper. CiExceptions pass through unchanged, anything else is wrapped, and
     * the session is released either way.
     */
    public IDocsetRun updateRun(IDocsetRun oDocsetRun, String strUser, boolean fSetRunNow,
            boolean fIgnoreRunStatus, boolean fAutoSyncDocset, boolean fAutoSyncTax)
            throws CiException
    {
        IDfSession session = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        
        try
        {
            session = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            return updateRun(session, oDocsetRun, strUser, fSetRunNow, fIgnoreRunStatus, fAutoSyncDocset, fAutoSyncTax);
        }
        catch(CiException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (session != null)
                oSessionMgr.release(session);
        }
    }

    /**
     * Updates status, owner and estimated count of an existing run. The run
     * type of the existing run is not changed.
     * 
     * @param session
     * @param oRun
     * @param strUser
     * @param fSetRunNow
     * @param fIgnoreRunStatus
     * @return
     * @throws DfException
     */
    private IDocsetRun updateRun(IDfSession session, IDocsetRun oRun, String strUser,
            boolean fSetRunNow, boolean fIgnoreRunStatus) throws DfException
    {
        // Reads the run again by object id in this session before changing it. A run that no
        // longer exists throws 10013, and a run whose status is "started" throws 10012 unless
        // fIgnoreRunStatus is set.
        IDfId oDocsetId = oRun.getDocsetId();

        // Re-read the run: after a commit/begin of the trans/session,
        // the object needs to be reloaded to be able to save it
        String strQuery = "dm_docset_run where r_object_id = '" + oRun.getObjectId() + "'";
        IDocsetRun docsetRunReadAgain = (IDocsetRun) session.getObjectByQualification(strQuery);
        
        if (docsetRunReadAgain == null) 
        {
        	throw new CiException(10013, CiRes.getString(
        	        "CI.Error.DocsetRunUpdateInvalidObject", oRun.getObjectName(), oRun.getDocsetId().getId()));
        }
        else if (!fIgnoreRunStatus && docsetRunReadAgain.getRunStatus().equals("started")) 
        {
            IDocset oDocset = (IDocset)session.getObject(oDocsetId);
            throw new CiException(10012, CiRes.getString(
                    "CI.Error.DocsetRunInProgress", oRun.getObjectName(), oDocset.getObjectName(), docsetRunReadAgain.getRunStatus()));
        }
        
        String strRunStatus;
        // The new status is taken from the schedule flag of the passed-in run. Example: fSetRunNow
        // false with scheduling enabled gives "scheduled"; fSetRunNow true gives "run_now"
        // whatever the schedule.
        if (fSetRunNow)
        {
            strRunStatus = "run_now";
        }
        else
        {
            strRunStatus = oRun.getScheduleEnabled() ? "scheduled" : "not_scheduled";
        }

        // Just Update status, run-owner and count
        docsetRunReadAgain.setRunOwner(strUser);
        docsetRunReadAgain.setRunStatus(strRunStatus);
        docsetRunReadAgain.setRunNow(fSetRunNow);
        // The estimated count is recomputed from the docset query each time the run is updated.
        docsetRunReadAgain.setEstimatedCount(getEstimatedCount(session, oDocsetId));
        docsetRunReadAgain.save();
        return docsetRunReadAgain;
    }

    /**
     * Any status beginning with "completed" counts as complete. A run that cannot be found throws
     * 10007.
     */
    public boolean isComplete(IDfId oRunId) throws CiException
    {
        try
        {
            IDocsetRun oRun = findRun(oRunId);
            if (oRun == null)
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_docset_run", oRunId.getId()));
            
            return oRun.getRunStatus().startsWith("completed");
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    public IDocsetRunProgress getProgress(IDfId oRunId) throws CiException
    {
        try
        {
            IDocsetRun oRun = findRun(oRunId);
            if (oRun == null)
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_docset_run", oRunId.getId()));
            // Returns the run's own progress object. A run that cannot be found throws 10007
            // first.
            return oRun.getProgress();
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    public void terminate(IDfId oRunId, String strUser) throws CiException
    {
        try
        {
            IDocsetRun oRun = findRun(oRunId);
            if (oRun == null)
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_docset_run", oRunId.getId()));
            // Terminating destroys the run object itself; nothing is sent to a server.
            oRun.destroy();
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Fetches the run through the ordinary manager and releases the session before returning the
     * object.
     */
    private IDocsetRun findRun(IDfId oRunId) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        
        try
        {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            IDocsetRun oRun = (IDocsetRun)oSession.getObject(oRunId);
            return oRun;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }

    /**
     * Sets and saves the docset's queue-bound flag. A docset that cannot be found throws 10007.
     */
    public void setQueueBinding(IDfId oDocsetId, String strUser, boolean fBind)
            throws CiException
    {
        try
        {
            IDocset oDocset = findDocset(oDocsetId);
            if (oDocset == null)
            {
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_docset", oDocsetId.getId()));
            }
            
            oDocset.setQueueBound(fBind);
            oDocset.save();
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Creates or updates one automatic assignment in its own impersonated transaction. fIsOnTarget
     * chooses between an on-target and a candidate action, and the relevance and run id are stored
     * on the assignment.
     */
    public void autoAssign(IDfId oDocumentId, IDfId oCategoryId, String strUser,
            String strAssignType, IDfId oRunId, int iRelevance, boolean fIsOnTarget)
            throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();

            // 6: on-target assignment, 7: candidate assignment
            int iActionType = fIsOnTarget ? 6 : 7;

            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, strAssignType);
            loadAssignment(oDocAssignInfo, true, false);

            autoAssignHelper(oDocAssignInfo, strUser, iActionType, strAssignType,
                    oRunId, iRelevance, true);

            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Common path for automatic assignment and removal. It checks that auto processing is enabled
     * (10005 otherwise) and that the action code is 6, 7 or 8 (10032 otherwise), then computes and
     * applies the result. The assign type and save flag are set on the info object because
     * manageAssignment and manageDocumentUpdates read them from there.
     */
    private void autoAssignHelper(IDocAssignInfo oDocAssignInfo, String strUser,
            int iAssignActionType, String strAssignType, IDfId oRunId, int iRelevance,
            boolean fSaveDocument) throws DfException
    {
        boolean fAutoEnabled = mCiSharedInfo.getConfigurationMgr()
                .isAutoProcessingEnabled();

        if (fAutoEnabled == false)
        {
            throw new CiException(10005, CiRes
                    .getString("CI.Error.AutoAssignmentDisabled"));
        }

        // Only the automatic action types are allowed here
        if (iAssignActionType != 7
                && iAssignActionType != 6
                && iAssignActionType != 8)
        {
            throw new CiException(10032, CiRes.getString(
                    "CI.Error.InvalidAssignActionType", String.valueOf(iAssignActionType)));
        }

        IAssignAction oAssignAction = new AssignAction(iAssignActionType, "",
                oDocAssignInfo.getCurrentState(), oDocAssignInfo.getPrevState());
        IAssignResult oAssignResult = mAssignStateMachine.calculate(oAssignAction);

        oDocAssignInfo.setAssignType(strAssignType);
        oDocAssignInfo.setSaveDocument(fSaveDocument);
        manageAssignment(oDocAssignInfo, oAssignResult, oRunId, iRelevance, strUser);
    }

    /**
     * Automatic removal with relevance 0. fCreateNew is true, so a pair with no assignment gets a
     * new object, and whether anything is saved depends on the state machine's result.
     */
    public void autoRemoveAssignment(IDfId oDocumentId, IDfId oCategoryId, String strUser,
            String strAssignType, IDfId oRunId) throws CiException
    {
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            // Automatic removal
            int iActionType = 8;

            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, strAssignType);
            loadAssignment(oDocAssignInfo, true, false);

            autoAssignHelper(oDocAssignInfo, strUser, iActionType, strAssignType,
                    oRunId, 0, true);

            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Same as autoAssign with fIsOnTarget set to true.
     */
    public void processAutoAssingment(IDfId oDocumentId, IDfId oCategoryId, String strUser, 
            String strAssignType, IDfId oRunId, int iRelevance) throws CiException
    {        
        try
        {
            boolean fOwnsTransaction = beginImpersonatedTransaction();
            
            int iActionType = 6;

            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocumentId,
                    oCategoryId, strAssignType);
            loadAssignment(oDocAssignInfo, true, false);

            autoAssignHelper(oDocAssignInfo, strUser, iActionType, strAssignType,
                    oRunId, iRelevance, true);

            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            abortImpersonatedTransaction();
            e.printStackTrace();
            throw new CiException(e);
        }
    }

    /**
     * Writes a metadata set onto one document under one impersonated transaction. The object must
     * be a document, otherwise 10007 is thrown. fSuccess drives the abort in the finally block,
     * and the session is released last.
     */
    public void updateDocumentMetadata(IDfId oDocumentId, IMetadataSet oMetadata,
            String strAssignType, IDfId oRunId, boolean fOverwrite) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
        IDfDocument oDocument = null;
        IDfPersistentObject o;
        boolean fOwnsTransaction = false;
        boolean fSuccess = true;
        
        try
        {
            fOwnsTransaction = beginImpersonatedTransaction();
            
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            
            try
            {
                o = oSession.getObject(oDocumentId);
                // An object that is not a document leaves oDocument null and ends in the same
                // 10007 as a missing one.
                if (o instanceof IDfDocument)
                    oDocument = (IDfDocument)o;
            }
            catch (DfException e)
            {
                // Document doesn't exist
            }

            if (oDocument == null)
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_document", oDocumentId.getId()));
            
            updateDocumentMetadata(oDocument, oMetadata, strAssignType, oRunId, fOverwrite);
            
            if (fOwnsTransaction)
                commitImpersonatedTransaction();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            fSuccess = false;
            throw new CiException(e);
        }
        finally
        {
            if (fSuccess == false)
            {
                abortImpersonatedTransaction();
            }
            
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }

    /**
     * Applies, in order, the optional removal of unreferenced assignments, then category
     * assignments, attribute values and folder links. Each step's change flag is OR-ed in, so the
     * document is saved once at the end, and only if some step changed it. The metadata set's
     * source is used as the user for removals.
     */
    private void updateDocumentMetadata(IDfDocument oDocument, IMetadataSet oMetadata,
            String strAssignType, IDfId oRunId, boolean fOverwrite) throws DfException
    {
        IDfCollection oResults = null;

        // 1: categories, 10: attributes, 11: docbase folder links
        Vector<Object> oMdCategories = oMetadata.getMetadata(1);
        Vector<Object> oMdAttributes = oMetadata.getMetadata(10);
        Vector<Object> oMdFolderLinks = oMetadata.getMetadata(11);

        boolean fSave = false;
        String strUser = oMetadata.getSource();

        // With fOverwrite set, every existing assignment of this assign type whose category is not
        // in the new category list is removed first. Without it, existing assignments are kept
        // alongside the new ones.
        if (fOverwrite)
        {
            try
            {
                oResults = loadAssignmentsByDocument(oDocument.getSession(),
                        oDocument.getChronicleId(), null, strAssignType);
                fSave |= removeUnreferencedAssignments(
                        oResults, oMdCategories, oDocument, strUser, oRunId);
            }
            finally
            {
                if (oResults != null)
                {
                    oResults.close();
                }
            }
        }

        if (oMdCategories != null)
        {
            fSave |= updateCategoryMetadata(oDocument, oMdCategories,
                    strAssignType, oRunId);
        }

        if (oMdAttributes != null)
        {
            fSave |= updateAttributeMetadata(oDocument, oMdAttributes,
                    strAssignType);
        }

        if (oMdFolderLinks != null)
        {
            fSave |= updateFolderLinkMetadata(oDocument, oMdFolderLinks,
                    strAssignType);
        }

        if (fSave)
        {
            safeSaveDocument(oDocument);
        }
    }

    /**
     * Builds the query for the assignments of one document chronicle. Each '' placeholder is
     * filled by inserting at its index plus one, which falls between the two quotes. Example:
     * assign type "active" turns " and a.assign_type=''" into " and a.assign_type='active'". An
     * empty or "%" assign type adds no type filter, and the status is matched with like, so it may
     * contain wildcards.
     */
    private IDfCollection loadAssignmentsByDocument(IDfSession oSession,
            IDfId oChronicleId, String strStatus, String strAssignType) throws DfException
    {
        // Escaping happens before the emptiness checks, so each value is escaped exactly once
        // before it is inserted.
        strStatus = escapeDqlLiteral(strStatus);
        strAssignType = escapeDqlLiteral(strAssignType);
        boolean fFilterByStatus = (strStatus != null && strStatus.length() != 0);
        boolean fFilterByAssignType = (strAssignType != null && strAssignType.length() != 0);

        if (fFilterByAssignType && strAssignType.equals("%"))
            fFilterByAssignType = false;

        IDfQuery oQuery = new DfQuery();
        int iIndex = 0;
        
        StringBuilder strQuery = new StringBuilder(QUERY_LOAD_BY_DOCUMENT);
        iIndex = strQuery.toString().lastIndexOf("''") + 1;
        strQuery.insert(iIndex, oChronicleId.getId());

        if (fFilterByAssignType)
        {
            iIndex = QUERY_ASSIGN_TYPE.indexOf("''") + 1;
            strQuery.append(new StringBuffer(QUERY_ASSIGN_TYPE).insert(iIndex,
                    strAssignType));
        }
        
        if (fFilterByStatus)
        {
            iIndex = QUERY_ASSIGN_STATUS.indexOf("''") + 1;
            strQuery.append(new StringBuffer(QUERY_ASSIGN_STATUS).insert(iIndex,
                    strStatus));
        }

        oQuery.setDQL(strQuery.toString());

        IDfCollection oResults = oQuery.execute(oSession, 3);

        return oResults;
    }

    /**
     * Walks the current assignments and clears each one whose category id is not among the
     * metadata categories, or every one when no category list was given. Returns true when
     * anything was cleared, so the caller saves the document.
     */
    private boolean removeUnreferencedAssignments(IDfCollection oResults,
            Vector<Object> oMdCategories, IDfSysObject oDocument, String strUser, 
            IDfId oRunId) throws DfException
    {
        boolean fSave = false;
        
        if (oResults == null)
        {
            return fSave;
        }

        Hashtable<String, Object> oMdCategoryTable = null;
        boolean fLookup = (oMdCategories != null);

        // Only create the in-memory lookup table if there are categories included in this metadata
        // update. If there are no categories, everything needs to be unreferenced and
        // we don't need to do a lookup anyway
        if (fLookup)
        {
            // Keyed by category id string. A capacity of twice the count plus one keeps the table
            // below its load factor. When the metadata holds duplicate ids, the last element is
            // the one kept.
            oMdCategoryTable = new Hashtable<String, Object>(
                    (oMdCategories.size() * 2) + 1);
            ICategoryMetadata oCategoryMetadata;
            for (int i = 0; i < oMdCategories.size(); i++)
            {
                oCategoryMetadata = (ICategoryMetadata) oMdCategories.elementAt(i);
                oMdCategoryTable.put(oCategoryMetadata.getCategoryId(),
                        oCategoryMetadata);
            }
        }

        // Each row is one distinct triple of category id, document chronicle id and assign type.
        while (oResults.next())
        {
            IDfId oDocChronicalId = null;
            IDfId oCatId = null;
            String strAssignStatus = null;
            int iAttrCount = oResults.getAttrCount();

            // Columns are matched by name. The assign_type column's value is what gets passed on
            // as the assign type.
            for (int i = 0; i < iAttrCount; i++)
            {
                IDfAttr oAttr = oResults.getAttr(i);
                String strName = oAttr.getName();
                if (strName.equals("category_id"))
                {
                    oCatId = oResults.getId(strName);
                }
                else if (strName.equals("doc_chronicle_id"))
                {
                    oDocChronicalId = oResults.getId(strName);
                }
                else if (strName.equals("assign_type"))
                {
                    strAssignStatus = oResults.getString(strName);
                }
            }

            // Rows missing any of the three values are skipped and leave the save flag unchanged.
            if (oDocChronicalId == null || oCatId == null 
                    || strAssignStatus == null)
            {
                continue;
            }

            // Documents should match, they are already matched in the QUERY_LOAD_BY_DOCUMENT query
            // Check if this category is referenced in the supplied metadata
            if (fLookup)
            {
                ICategoryMetadata oTmpCategoryMetadata;
                oTmpCategoryMetadata = (ICategoryMetadata) oMdCategoryTable
                        .get(oCatId.getId());
                if (oTmpCategoryMetadata == null)
                {
                    // This category was not referenced in the metadata, so clear this category
                    // assignment. oCatId was not found
                    clearAssignmentForDocument(oDocument, oCatId, strAssignStatus, 
                            strUser, oRunId);
                    fSave = true;
                }
            }
            else
            {
                // No categories were supplied in the metadata, so everything needs to be
                // cleared
                clearAssignmentForDocument(oDocument, oCatId, strAssignStatus, 
                        strUser, oRunId);
                fSave = true;
            }
        }
        
        return fSave;
    }

    /**
     * Removes one assignment through the automatic removal path. The document is already supplied,
     * so it is not reloaded, and document saving is off so that the caller saves once.
     */
    private void clearAssignmentForDocument(IDfSysObject oDocument, IDfId oCategoryId,
            String strAssignType, String strUser, IDfId oRunId) throws DfException
    {
        IDocAssignInfo oDocAssignInfo = new DocAssignInfo(oDocument.getObjectId(),
                oCategoryId, strAssignType);
        oDocAssignInfo.setDocument(oDocument);

        // fCreateNew is false, so a missing assignment is not created just to be removed.
        loadAssignment(oDocAssignInfo, false, true);
        int iActionType = 8;
        autoAssignHelper(oDocAssignInfo, strUser, iActionType, strAssignType,
                oRunId, 0, false);
    }

    /**
     * Assigns the document to each category in the metadata, on-target unless the element is
     * marked as a candidate, with the element's relevance and with its source as the modifier. One
     * info object is reused and given the document before each load, so loadAssignment keeps the
     * document instead of fetching it again. Returns true once any category has been assigned.
     */
    private boolean updateCategoryMetadata(IDfDocument oDocument,
            Vector<Object> oMdCategories, String strAssignType,
            IDfId oRunId) throws DfException
    {
        ICategoryMetadata oMdElement;
        IDocAssignInfo oDocAssignInfo = null;
        boolean fSave = false;
        
        for (int i = 0; i < oMdCategories.size(); i++)
        {
            oMdElement = (ICategoryMetadata) oMdCategories.elementAt(i);
            
            // Fill in the values for this next category metadata item
            IDfId oDocumentId = oDocument.getObjectId();
            // Category ids arrive as strings in the metadata and are turned into DfId here for the
            // lookup.
            IDfId oCategoryId = new DfId(oMdElement.getCategoryId());
            int iRelevance = oMdElement.getRelevance();
            String strSource = oMdElement.getSource();
            boolean fIsOnTarget = !oMdElement.getIsCandidate();
            int iActionType = fIsOnTarget ? 6 : 7;
            
            // For the first assignment, create the docassigninfo
            // For subsequent assignments for this same doc, just switch
            // the categoryId and call loadAssignment with fKeepDocument == true
            // to avoid reloading the document.
            if (i == 0)
            {
                oDocAssignInfo = new DocAssignInfo(oDocumentId, oCategoryId, strAssignType);                
            }
            else
            {
                oDocAssignInfo.setCategoryId(oCategoryId);
            }
            
            oDocAssignInfo.setDocument(oDocument);
            
            loadAssignment(oDocAssignInfo, true, true);
            
            if (isValidCategory(oDocAssignInfo) == false)
            {
                // If category metadata contains unknown categories, just log a
                // warning, do not assign that category, and continue to the
                // next metadata item.
                LogUtil.warn(
                        this, "CI.Warning.UnknownCategoryInMetadataUpdate",
                        new String[]{oCategoryId.getId(), oDocument.getObjectName()},
                        null);
            }
            else
            {
                // The document save is deferred to the caller, which saves once after all metadata
                // steps.
                autoAssignHelper(oDocAssignInfo, strSource, iActionType, strAssignType,
                        oRunId, iRelevance, false);
                
                if (fSave == false)
                {
                    fSave = true;
                }
            }
        }
        
        return fSave;
    }

    /**
     * A category counts as valid when loadAssignment stored a non-null category object on the info
     * object.
     */
    private boolean isValidCategory(IDocAssignInfo oDocAssignInfo)
    {
        return (oDocAssignInfo.getCategory() != null);
    }

    // Attribute changes are not applied for test assignments
    private boolean updateAttributeMetadata(IDfDocument oDocument,
            Vector<Object> oMdAttributes, String strAssignType) throws DfException
    {
        if (strAssignType.equals("test"))
            return false;

        IAttributeMetadata oMdElement;
        boolean fSave = false;

        // Writes each attribute that exists on the document's type. Single-valued attributes are
        // set. Repeating ones are cleared and then refilled, so the metadata replaces the old
        // values rather than merging with them. Example: a repeating string attribute holding x
        // and y, given values a and b, ends holding a and b.
        for (int i = 0; i < oMdAttributes.size(); i++)
        {
            oMdElement = (IAttributeMetadata) oMdAttributes.elementAt(i);
            String strAttrName = oMdElement.getAttrName();
            int iValueType = oMdElement.getValueType();
            boolean fRepeating = oMdElement.isAttrRepeating();
            int iCount = 0;

            // Don't add attributes that aren't on document type in docbase
            if (oDocument.hasAttr(strAttrName) == false)
            {
                // TODO could optionally err or just warn
                continue;
            }

            // The save flag turns true for any attribute that exists on the type, even one whose
            // value type matches no case below.
            if (!fSave)
                fSave = true;

            // 1: int, 2: string, 4: time
            switch (iValueType)
            {
            case 1:
                if (!fRepeating)
                {
                    oDocument.setInt(strAttrName, oMdElement.getInt());
                }
                else
                {
                    oDocument.removeAll(strAttrName);
                    iCount = oMdElement.getValueCount();
                    for (int j = 0; j < iCount; j++)
                        oDocument.appendInt(strAttrName, oMdElement.getRepeatingInt(j));
                }
                break;
            case 2:
                if (!fRepeating)
                {
                    oDocument.setString(strAttrName, oMdElement.getString());
                }
                else
                {
                    oDocument.removeAll(strAttrName);
                    iCount = oMdElement.getValueCount();
                    for (int j = 0; j < iCount; j++)
                        oDocument.appendString(strAttrName, oMdElement
                                .getRepeatingString(j));
                }
                break;
            case 4:
                if (!fRepeating)
                {
                    oDocument.setTime(strAttrName, new DfTime(oMdElement.getTime()));
                }
                else
                {
                    oDocument.removeAll(strAttrName);
                    iCount = oMdElement.getValueCount();
                    for (int j = 0; j < iCount; j++)
                        oDocument.appendTime(strAttrName, new DfTime(oMdElement
                                .getRepeatingTime(j)));
                }
                break;
            default:
                break;
            }
        }

        return fSave;
    }

    private boolean updateFolderLinkMetadata(IDfDocument oDocument,
            Vector<Object> oMdFolderLinks, String strAssignType) throws DfException
    {
        // Links the document into each folder path that resolves to an object; paths that resolve
        // to nothing are skipped. This method only adds links, and test assignments change
        // nothing.
        if (strAssignType.equals("test"))
            return false;

        IDfSession oSession = oDocument.getSession();
        boolean fSave = false;
        IFolderLinkMetadata oMdElement;
        String strFolderpath;
        IDfFolder oFolder;
        
        for (int i = 0; i < oMdFolderLinks.size(); i++)
        {
            oMdElement = (IFolderLinkMetadata) oMdFolderLinks.elementAt(i);
            strFolderpath = oMdElement.getFolderpath();
            oFolder = (IDfFolder) oSession.getObjectByPath(strFolderpath);
            if (oFolder != null)
            {
                manageLink(oDocument, oFolder, true);
            
                if (fSave == false)
                    fSave = true;
            }
        }
        
        return fSave;
    }
    
    /**
     * Not implemented; always throws.
     * 
     * @param oDocsetId
     * @param iClearStyle
     * @param strHost
     * @throws DfException
     */
    public void clearDocumentModels(IDfId oDocsetId, int iClearStyle, String strHost)
    	    throws DfException
    {
        // Throws on every call, as a RuntimeException rather than the declared DfException.
        Logger.logError(this, "Not implemented !!!");
        throw new java.lang.RuntimeException(
                "DocProcessor.clearDocumentModels Not implemented !!!");
    }
    
    /**
     * Loads assignments according to passed-in parameters
     * <br>
     * For assignments by category: <br>
     * Loads a collection of assignment info for the supplied oCategory.
     * Based on fIncludeChildren flag, will load all direct assignments
     * to the category or all assignments for each category below the supplied
     * category. (aka descend).
     * 
     * @param oSession
     * @param oCategory - ICategory to use when determining assignments to load.
     * @param strStatus - status of assignment to load.
     * @param strAssignType - type of assigns to load.
     * @param fIncludeChildren - include assignments for children of oCategory
     * if true.
     * @return IDfCollection - if no assignments are found, the collection is
     * emptied and if the collection is to be iterated, the caller still must
     * call first() or next(), whichever is the appropriate way to move to 
     * first record of a collection.
     */
    private IDfCollection loadAssignmentsByCategory(
        IDfSession oSession,
        ICategory oCategory, 
        String strStatus, 
        String strAssignType, 
        boolean fIncludeChildren)
        throws DfException
    {
        // Escaping happens before the emptiness checks, so the type and status filters receive
        // already-escaped values; an assign type of "%" adds no type filter.
        strStatus = escapeDqlLiteral(strStatus);
        strAssignType = escapeDqlLiteral(strAssignType);
        boolean fFilterByStatus = (strStatus != null && strStatus.length() != 0);
        boolean fFilterByAssignType = (strAssignType != null && strAssignType.length() != 0);
        
        if(fFilterByAssignType && strAssignType.equals("%"))
        	fFilterByAssignType = false;
        
        IDfQuery oQuery = new DfQuery();
        int iIndex = 0;
        String strDescendClause = null;

        StringBuilder strQuery = new StringBuilder(QUERY_LOAD_BY_CATEGORY);
        iIndex = strQuery.toString().lastIndexOf("''") + 1;
        strQuery.insert(iIndex, oCategory.getObjectId().toString());
        
        if (fIncludeChildren)
        {
            iIndex = QUERY_FOLDER_CLAUSE.indexOf("''") + 1;
            strDescendClause = new StringBuffer(QUERY_FOLDER_CLAUSE).insert(iIndex,
                    oCategory.getObjectId().getId()).toString();

            // Example with children: after category id X is inserted, the query ends with
            // "(b.r_object_id='X')". lastIndexOf of a single quote points just past the closing
            // quote of X, so the descend clause lands inside the parentheses, giving
            // "(b.r_object_id='X' or folder(ID('X'), descend))". The type and status filters are
            // appended after that.
            iIndex = strQuery.toString().lastIndexOf("'") + 1;
            strQuery.insert(iIndex, strDescendClause);
        }

        if (fFilterByAssignType)
        {
            iIndex = QUERY_ASSIGN_TYPE.indexOf("''") + 1;
            strQuery.append(new StringBuffer(QUERY_ASSIGN_TYPE).insert(iIndex,
                    strAssignType));
        }

        if (fFilterByStatus)
        {
            iIndex = QUERY_ASSIGN_STATUS.indexOf("''") + 1;
            strQuery.append(new StringBuffer(QUERY_ASSIGN_STATUS).insert(iIndex,
                    strStatus));
        }
        
        oQuery.setDQL(strQuery.toString());

        IDfCollection oResults = oQuery.execute(oSession, 3);
        
        return oResults;
    }
   
    /**
     * Clears and counts each row that has all three values; a null collection counts zero.
     * Example: three complete rows return a table mapping "numAssigns" to the string "3".
     */
    private Hashtable clearResults(IDfCollection oResults) 
    	throws DfException
    {
    	int iAssignmentsCleared = 0;
    	
    	if (oResults != null)
    	{
    		while (oResults.next())
    		{
    			IDfId oDocChronicalId = null;
    			IDfId oCatId = null;
    			String strAssignStatus = null;
    			
    			int iAttrCount = oResults.getAttrCount();
    			for (int i = 0; i < iAttrCount; i++)
    			{
    				IDfAttr oAttr = oResults.getAttr(i);
    				String strName = oAttr.getName();
    				if (strName.equals("category_id"))
    				{
    					oCatId = oResults.getId(strName);
    				}
    				else if (strName.equals("doc_chronicle_id"))
    				{
    					oDocChronicalId = oResults.getId(strName);
    				}
    				else if (strName.equals("assign_type"))
    				{
    					strAssignStatus = oResults.getString(strName);
    				}
    			}
    			
    			if (oDocChronicalId != null && oCatId != null && 
    					strAssignStatus != null)
    			{
    				clearAssignment(oDocChronicalId, oCatId, strAssignStatus);
    				iAssignmentsCleared++;
    			}
    		}
    	}
    	
    	Hashtable oReturnInfo = new Hashtable(2);
    	oReturnInfo.put("numAssigns", String.valueOf(iAssignmentsCleared));
    	
    	return oReturnInfo;
    }
    
    /**
    * Unassigns the supplied document from the supplied category.  
    * 
    * @param oDocumentId - chronicle id of the document
    * @param oCategoryId
    * @param strAssignType
    */
    private void clearAssignment(
        IDfId oDocumentId, 
        IDfId oCategoryId,
        String strAssignType) throws CiException
    {
        // Finds the object carrying the given chronicle id, deletes its document status rows,
        // destroys the assignment, and then removes the category's link and target-attribute value
        // from the document. The lookup needs at least one row with exactly one column; otherwise
        // it throws.
        try
        {
            StringBuilder curdoc = 
               new StringBuilder("SELECT r_object_id FROM dm_sysobject WHERE i_chronicle_id='").append(oDocumentId.getId()).append("'");
         
            IDfQuery oQuery = new DfQuery();
            oQuery.setDQL(curdoc.toString());
               
            IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
            IDfSession oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            IDfSysObject curDoc;
            try 
            {
            	IDfCollection col = oQuery.execute(oSession, 3);
            	IDfId curDocId;
            	try
            	{
            		if ( !col.next() || col.getAttrCount() != 1 )
            			throw new CiException("Can't find CURRENT document for i_chronicle_id "+oDocumentId.getId());
                
            		curDocId = col.getId("r_object_id");
                
            		curDoc = (IDfSysObject)oSession.getObject(curDocId);
            	}
            	finally
            	{
            		col.close();
            	}
            	
            	// The status rows are filtered by st_object_id and, unless the assign type is "%",
            	// also by st_mode: "active" maps to 1 and any other type to 2.
            	String cleanDS = "DELETE FROM dm_dbo.dm_docstatus WHERE st_object_id='"+curDocId.toString()+"'";
            	
            	// 1: active mode, 2: test mode
            	if (!"%".equals(strAssignType)) {  
            		int execMode = "active".equals(strAssignType) ? 1 : 2;
            		cleanDS += " AND st_mode="+execMode;
            	}
            	IDfQuery docstatusQuery = new DfQuery();
            	docstatusQuery.setDQL(cleanDS);
            	try
            	{
            		col = docstatusQuery.execute(oSession, 3);
            	}
            	finally
            	{
            		col.close();
            	}
            }
            finally
            {
            	// The session is released before the assignment work below, because loadAssignment
            	// takes its own session.
            	oSessionMgr.release(oSession);
            }
            
            IDocAssignInfo oDocAssignInfo = new DocAssignInfo(
                oDocumentId, curDoc, oCategoryId, strAssignType);
            loadAssignment(oDocAssignInfo, false, false);
            ICategoryAssign oAssignment = oDocAssignInfo.getCategoryAssign();
            oAssignment.destroy();
            
            // fAssignmentDestroyed set to true with a null result means not assigned, so for
            // active assignments the link and the attribute value are removed.
            manageDocumentUpdates(oDocAssignInfo, null, true);
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }
    
    /**
     * Loads an assignment for the given IDocAssignInfo.
     * The CategoryId, DocumentId and assignType should be set
     * prior to calling this method.  Sets the Document, Category, 
     * CurrentAssignState, PrevAssignState, IsNew and CategoryAssign
     * properties of the IDocAssignInfo.
     */
    private void loadAssignment(
        IDocAssignInfo oDocAssignInfo, boolean fCreateNew, boolean fKeepDocument) 
        throws DfException 
    {
        // Looks up the assignment for the triple of category, document chronicle and assign type,
        // and fills the info object. With no assignment, both states become empty and unassigned,
        // and a new unsaved dm_category_assign is created only when fCreateNew is set. With an
        // assignment, the current and previous states come from its status and previous status.
        // The document is fetched again unless fKeepDocument is set and a document is already
        // present.
        IDfSessionManager oSessionMgr = getImpersonationSessionMgr();
    	IDfSession oSession = null;
    	String strQuery;
    	IAssignState oState;
        ICategoryAssign oAssignment;
        
    	IDfId oCategoryId = oDocAssignInfo.getCategoryId();
    	String strParentId = oCategoryId.getId();
    	IDfSysObject oDocument = oDocAssignInfo.getDocument();
    	String strAssignType = oDocAssignInfo.getAssignType();
    	
    	try
    	{
	        oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
		    
	        if (fKeepDocument == false || oDocument == null)
	            oDocument = (IDfSysObject) oSession.getObject(oDocAssignInfo.getDocumentId());
	        
	        ICategory oCategory = (ICategory) oSession.getObject(oCategoryId);
	        
	        String strChronicleId = oDocument.getChronicleId().getId();
	        
	        // Matching on the chronicle id ties the assignment to the document's chronicle rather
	        // than to a single version. Only the assign type is user text here, and it is escaped.
	        strQuery = "dm_category_assign where parent_id = '" + strParentId
	                + "' and child_id = '" + strChronicleId + "' and assign_type='" + escapeDqlLiteral(strAssignType) + "'";
	        
	        oAssignment = (ICategoryAssign) oSession.getObjectByQualification(strQuery);
	        oDocAssignInfo.setDocument(oDocument);
	        oDocAssignInfo.setCategory(oCategory);
	        
	        if (oAssignment == null)
	        {
	            oState = new AssignState("", false);
	            oDocAssignInfo.setCurrentState(oState);
	            oDocAssignInfo.setPrevState(oState);
	            
	            if (fCreateNew)
	            {
	                oAssignment = (ICategoryAssign) oSession
	                        .newObject("dm_category_assign");
	                oDocAssignInfo.setCategoryAssign(oAssignment);
	                oDocAssignInfo.setIsNew(true);
	            }
	        }
	        else
	        {
	            oDocAssignInfo.setCategoryAssign(oAssignment);
	            oDocAssignInfo.setIsNew(false);
	            oDocAssignInfo.setAssignType(strAssignType);
	            
                String strStatus = oAssignment.getAssignStatus();
                // A status counts as assigned when it begins with "assigned". For example,
                // "assigned_manual" would count and "removed_auto" would not.
                boolean fIsAssigned = (strStatus.startsWith("assigned"));
                oState = new AssignState(strStatus, fIsAssigned);
	            oDocAssignInfo.setCurrentState(oState);

                strStatus = oAssignment.getPrevAssignStatus();
                fIsAssigned = (strStatus.startsWith("assigned"));
                oState = new AssignState(strStatus, fIsAssigned);
	            oDocAssignInfo.setPrevState(oState);
	        }
    	}
    	finally
    	{
        	if (oSession != null)
        		oSessionMgr.release(oSession);
    	}
    }    

    /*
    * Loads a collection of assignment info for the supplied oDocset.			
    */    
   private IDfCollection loadAssignmentsByDocset(
       IDfSession oSession,
       IDocset oDocset, 
       String strStatus, 
       String strAssignType)
       throws DfException
   {
       // Restricts by the docset's last run id, which is inserted into the run_id placeholder.
       // Returns null when the docset has no last run.
       strStatus = escapeDqlLiteral(strStatus);
       strAssignType = escapeDqlLiteral(strAssignType);
       boolean fFilterByStatus = (strStatus != null && strStatus.length() != 0);
       boolean fFilterByAssignType = (strAssignType != null && strAssignType.length() != 0);
       
       if(fFilterByAssignType && strAssignType.equals("%"))
       	fFilterByAssignType = false;
       
       IDfId oRunId = oDocset.getLastRunId();
       
       if (oRunId == null)
       {
           // No runs have occurred for this docset, so it can't have assignments
           return null;
       }
       
       IDfQuery oQuery = new DfQuery();
       int iIndex = 0;
       
       StringBuilder strQuery = new StringBuilder(QUERY_LOAD_BY_DOCSET);
       iIndex = strQuery.toString().lastIndexOf("''") + 1;
       strQuery.insert(iIndex, oRunId.toString());

       if (fFilterByAssignType)
       {
           iIndex = QUERY_ASSIGN_TYPE.indexOf("''") + 1;
           strQuery.append(new StringBuffer(QUERY_ASSIGN_TYPE).insert(iIndex,
                   strAssignType));
       }

       if (fFilterByStatus)
       {
           iIndex = QUERY_ASSIGN_STATUS.indexOf("''") + 1;
           strQuery.append(new StringBuffer(QUERY_ASSIGN_STATUS).insert(iIndex,
                   strStatus));
       }
       
       oQuery.setDQL(strQuery.toString());

       IDfCollection oResults = oQuery.execute(oSession, 3);
       
       return oResults;
   }    
    
    /**
     * Ordinary session manager from configuration, used for queue, run and docset work.
     */
    private IDfSessionManager getSessionMgr()
    {
        return mCiSharedInfo.getConfigurationMgr().getSessionMgr(false);
    }

    // Doubles single quotes so the value stays inside a quoted DQL string literal
    private static String escapeDqlLiteral(String strValue)
    {
        // Example: a'b becomes a''b, so the value cannot end the literal early. null stays null,
        // so the callers' null checks still work.
        return (strValue == null) ? null : strValue.replace("'", "''");
    }

    
    private IDocsetRun createRun(
            IDfSession session,
            String strName, IDfId oDocsetId, String strType, String strUser,
            Collection<IDfId> taxonomies, boolean fSetRunNow) throws DfException
    {
        // Delete the existing run for this docset (limit one per docset)
        // create a new run
        // Set run-name/run-type
        // Set and save the last run id on the dm_docset
        
        String strDocsetId = oDocsetId.getId();
        // Keeps at most one run per docset by destroying any existing run first. It then creates,
        // fills and saves the new run and points the docset's last run id at it, which
        // loadAssignmentsByDocset later reads.
        String strQuery = "dm_docset_run where docset_id = '" + strDocsetId + "'";

        IDocsetRun oRun = (IDocsetRun)session.getObjectByQualification(strQuery);
        if (oRun != null)
            oRun.destroy();

        oRun = (IDocsetRun)session.newObject("dm_docset_run");
        String strRunStatus;
        
        if (fSetRunNow)
        {
            strRunStatus = "run_now";
        }
        else
        {
            // Here the schedule flag is read from the freshly created object, before any of its
            // fields have been set.
            strRunStatus = oRun.getScheduleEnabled() ? "scheduled" : "not_scheduled";
        }
        
        oRun.setFullText(false);
        oRun.setObjectName(strName);
        oRun.setDocsetId(oDocsetId);
        oRun.setRunOwner(strUser);
        oRun.setRunType(strType);
        oRun.setRunStatus(strRunStatus);
        oRun.setRunNow(fSetRunNow);
        oRun.setEstimatedCount(getEstimatedCount(session, oDocsetId));
        
        // Save the taxonomies associated with this run
        if (taxonomies != null)
        {
            // Taxonomy ids are stored at positions 0, 1, 2 and so on, in the collection's
            // iteration order.
            int index = 0;
            for (IDfId taxonomy : taxonomies)
            {
                oRun.setTaxonomyId(index++, taxonomy);
            }
        }
        
        oRun.save();
        
        // A missing docset throws 10007 after the run has already been saved. Callers that own a
        // transaction abort it on that exception.
        IDocset oDocset = findDocset(session, oDocsetId);
        if (oDocset == null)
        {
            throw new CiException(10007, CiRes.getString(
                "CI.Error.InvalidObject", "dm_docset", oDocsetId.getId()));
        }
        oDocset.setLastRunId(oRun.getObjectId());
        oDocset.save();
        
        return oRun;
    }

    /*
     * Prefer the (session) version when a session is available
     */
    private IDocsetRun createRun(
            String strName, IDfId oDocsetId, String strType, String strUser,
            Collection<IDfId> taxonomies, boolean fSetRunNow) throws DfException
    {
        // Uses a session from the ordinary manager, released after the run has been created.
        IDfSessionManager oSessionMgr = getSessionMgr();
        IDfSession session = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
        
        try
        {
            return createRun(session, strName, oDocsetId, strType, strUser,
                    taxonomies, fSetRunNow);
        }
        finally
        {
            oSessionMgr.release(session);
        }
    }

    /**
     * Counts the documents the docset query would return by replacing everything before the first
     * "from" with a count select. Example: "select r_object_id from dm_document where a=1" becomes
     * "select count(*) as item_count from dm_document where a=1". A query without "from" gives 0,
     * and so does an empty result.
     */
    private int getEstimatedCount(IDfSession oSession, IDfId oDocsetId)
        throws DfException
    {
        IDfQuery oQuery;
        IDfCollection oRes = null;
        
        try
        {
            IDocset oDocset = findDocset(oSession, oDocsetId);
            if (oDocset == null)
            {
                throw new CiException(10007, CiRes.getString(
                        "CI.Error.InvalidObject", "dm_docset", oDocsetId.getId()));
            }
            
            String strQuery = DocbaseUtil.getDocsetQueryAsString(oDocset);
            
            String strQueryLower = strQuery.toLowerCase();
            
            // Count over the "from" part of the docset query
            int iIndex = strQueryLower.indexOf("from");

            // Bad query or cabinet (don't handle that right now);
            if (iIndex < 0)
            {
                return 0;
            }
            
            oQuery = new DfQuery();
            int iCount = 0;
            
            oQuery.setDQL("select count(*) as item_count " + strQuery.substring(iIndex));
            oRes = oQuery.execute(oSession, 3);
            
            if (oRes.next())
            {
                iCount = oRes.getInt("item_count");
            }
            
            return iCount;
        }
        finally
        {
            if (oRes != null)
                oRes.close();
        }
    }

    
    /*
     * JUST for internal use.
     */
    private boolean beginTransaction(IDfSession session) throws DfException
    {
        // Session-level counterpart of beginImpersonatedTransaction: returns true only when this
        // call began the transaction.
        if (!session.isTransactionActive())
        {
            session.beginTrans();
            return true;
        }
        
        return false;
    }
    
    private boolean beginTransaction() throws DfServiceException
    {
        // Same ownership rule applied to the ordinary session manager; createTestRun uses it.
        IDfSessionManager oMgr = getSessionMgr();
        if (!oMgr.isTransactionActive())
        {
            oMgr.beginTransaction();
            return true;
        }
        
        return false;
    }
    
    private void commitTransaction(IDfSession session) throws DfException
    {
        // Commits without checking; callers call it only when they began the transaction.
        session.commitTrans();
    }
    
    private void commitTransaction() throws DfServiceException
    {
        IDfSessionManager oMgr = getSessionMgr();
        if (oMgr.isTransactionActive())
        {
            oMgr.commitTransaction();
        }
    }
    
    private void abortTransaction(IDfSession session)
    {
        try
        {
            // Abort failures are logged and swallowed, so the caller's original exception is the
            // one rethrown.
            session.abortTrans();
        }
        catch (DfException e)
        {
            LogUtil.error(this, "CI.Error.AbortTransaction", null, e);
        }
    }
    
    private void abortTransaction()
    {
        // Aborts only when the ordinary manager has an active transaction; failures are logged
        // rather than thrown.
        IDfSessionManager oMgr = getSessionMgr();
        try {
            if (oMgr.isTransactionActive())
            {
                oMgr.abortTransaction();
            }
        } catch (DfServiceException e) {
            LogUtil.error(this, "CI.Error.AbortTransaction", null, e);
        }
    }

    /**
     * Fetches the docset through a session from the ordinary manager, which is released before the
     * docset is returned.
     */
    private IDocset findDocset(IDfId oDocsetId) throws CiException
    {
        IDfSession oSession = null;
        IDfSessionManager oSessionMgr = getSessionMgr();
        try {
            oSession = oSessionMgr.getSession(mCiSharedInfo.getDocbaseName());
            return findDocset(oSession, oDocsetId);
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null)
                oSessionMgr.release(oSession);
        }
    }
    private IDocset findDocset(IDfSession session, IDfId oDocsetId)
            throws CiException
    {
        try
        {
            // Fetch failures are wrapped as CiException, so callers such as createRun see a
            // CiException rather than a DfException.
            IDocset docset = (IDocset)session.getObject(oDocsetId);
            return docset;
        }
        catch (DfException e)
        {
            e.printStackTrace();
            throw new CiException(e);
        }
    }
    
    /**
     * This method accepts the category object id and returns the path of
     * the category in its respective repository
     *
     * @param categoryId
     * @return
     */
    private String getCategoryPath(String categoryId)
        throws DfException 
    {
        // Returns the first folder path of the category with the given id, or an empty string when
        // no row matches; with several rows, the last one wins. The id is escaped before it goes
        // into the query.
        IDfSessionManager sessionMgr = getImpersonationSessionMgr();
        IDfSession session = null;
        try 
        {
            String categoryPath = "";
            session = sessionMgr.getSession(
                mCiSharedInfo.getDocbaseName());

            String strCategoryPath = "select r_object_id from dm_category where " +
                              "r_object_id = '" + escapeDqlLiteral(categoryId) + "'";

            IDfQuery dfQuery = new DfQuery();
            dfQuery.setDQL(strCategoryPath);

            IDfCollection collection = dfQuery.execute(session, 3);

            try
            {
                while (collection.next())
                {
                    IDfSysObject category = (IDfSysObject) session.getObject(
                        collection.getId("r_object_id"));
                    categoryPath = ((IDfFolder) category).getFolderPath(0);
                }
                return categoryPath;
            }
            finally
            {
                collection.close();
            }
        }
        catch (DfException de)
        {
            throw new DfException(de);
        }
        finally
        {
            if (session != null)
            {
                sessionMgr.release(session);
            }
        }
    }
    
    private boolean isAssignAsLinkEnabled()
        throws DfException 
    {
        // Reads only the first dm_ci_config row. No rows gives false, and a nonzero assign_as_link
        // gives true.
        IDfSessionManager sessionMgr = getImpersonationSessionMgr();
        IDfSession session = null;
        try 
        {
            session = sessionMgr.getSession(
                mCiSharedInfo.getDocbaseName());

            // Query the CI configuration
            String strQueryAssignAsLink = "select * from dm_ci_config";
            IDfQuery dfQuery = new DfQuery();
            dfQuery.setDQL(strQueryAssignAsLink);

            IDfCollection collection = dfQuery.execute(session, 3);
            try
            {
                return collection.next() && (collection.getInt("assign_as_link") != 0);
            }
            finally
            {
                collection.close();
            }
        }
        catch (DfException de)
        {
            throw new DfException(de);
        }
        finally
        {
            if (session != null)
            {
                sessionMgr.release(session);
            }
        }
    }
    
    /**
     * Returns the run as fetched again through a newly obtained session from the ordinary manager,
     * so the caller gets an object read after the commit. The new session is released before
     * returning.
     */
    private IDocsetRun reloadDocsetRunWithNewSession(IDocsetRun oDocsetRun) throws CiException
    {
        IDfSession newSession = null;
        
        try
        {
            newSession = getSessionMgr().getSession(mCiSharedInfo.getDocbaseName());
            oDocsetRun = (IDocsetRun) newSession.getObject(oDocsetRun.getObjectId());
        } 
        catch (DfException e) 
        {
            throw new CiException(e);
        }
        finally
        {
            if (newSession != null)
            {
                getSessionMgr().release(newSession);
            }
        }
        
        return oDocsetRun;
    }
    
    // Helper fns to deal with assignments

    /**
     * Invoke assignment helper, using the SysId session if necessary
     * @param oDocAssignInfo
     */    
    private void manualAssignHelper(IDocAssignInfo oDocAssignInfo,
            String strUser, boolean fBypassApproval, boolean fSaveDocument)
            throws DfException
    {
        // Note: You have to set docAssignInfo.DocumentId before
        // calling this function.

        boolean fManualEnabled = mCiSharedInfo.getConfigurationMgr().isManualProcessingEnabled();
        // Manual processing must be enabled (10005 otherwise). The action is pending (3) when the
        // manual workflow is on and approval is not bypassed, and approved (2) otherwise. The
        // result is applied as an active assignment with relevance 100, no run id, and strUser as
        // modifier.
        boolean fPending = mCiSharedInfo.getConfigurationMgr().getManualWorkflow();

        if (fBypassApproval)
        {
            fPending = false;
        }

        if (fManualEnabled == false)
            throw new CiException(10005, CiRes.getString(
                    "CI.Error.ManualAssignmentDisabled"));

        // 3: manual assign pending, 2: manual assign approved
        int iAssignActionType = fPending ? 3 : 2;

        IAssignAction oAssignAction = new AssignAction(iAssignActionType, "",
                oDocAssignInfo.getCurrentState(), oDocAssignInfo.getPrevState());
        IAssignResult oAssignResult = mAssignStateMachine.calculate(oAssignAction);
        oDocAssignInfo.setAssignType("active");
        oDocAssignInfo.setSaveDocument(fSaveDocument);
        manageAssignment(oDocAssignInfo, oAssignResult, null, 100, strUser);
    }

    private void manualRemoveHelper(
        IDocAssignInfo oDocAssignInfo, String strUser, 
        boolean fBypassApproval,
        boolean fSaveDocument)
        throws DfException 
    {
        // Note: You have to set docAssignInfo.DocumentId before
        // calling this function.
        
        boolean fManualEnabled = mCiSharedInfo.getConfigurationMgr().isManualProcessingEnabled();
        // Same decision as manualAssignHelper, with removal codes: workflow on and not bypassed
        // gives a pending removal (5), otherwise an approved removal (4).
        boolean fPending = mCiSharedInfo.getConfigurationMgr().getManualWorkflow();

        if (fBypassApproval)
        {
            fPending = false;
        }

        if (fManualEnabled == false)
            throw new CiException(10005, CiRes.getString(
                    "CI.Error.ManualAssignmentDisabled"));

        // 5: manual remove pending, 4: manual remove approved
        int iAssignActionType = fPending ? 5 : 4;
        IAssignAction oAssignAction = new AssignAction(iAssignActionType, "",
                oDocAssignInfo.getCurrentState(), oDocAssignInfo.getPrevState());
        IAssignResult oAssignResult = mAssignStateMachine.calculate(oAssignAction);
        oDocAssignInfo.setAssignType("active");
        oDocAssignInfo.setSaveDocument(fSaveDocument);
        manageAssignment(oDocAssignInfo, oAssignResult, null, 100, strUser);
    }
    
    /**
     * Invoke approval helper, using the SysId session if necessary.fIsApprove
     * should be passed true to approve assignment, false to reject.
     */    
    private void manualApproveHelper(
        IDocAssignInfo oDocAssignInfo, String strUser, 
        boolean fIsApprove,
        boolean fSaveDocument)
        throws DfException
    {
        // Note: You have to set docAssignInfo.DocumentId before
        // calling this function.
        
        boolean fManualEnabled = mCiSharedInfo.getConfigurationMgr().isManualProcessingEnabled();
        
        // Approve and reject do not consult the workflow setting; they only require manual
        // processing to be enabled.
        if (fManualEnabled == false)
            throw new CiException(10005, CiRes.getString(
                    "CI.Error.ManualAssignmentDisabled"));

        // 9: manual approve, 10: manual reject
        int iAssignActionType = fIsApprove ? 9 : 10;
        IAssignAction oAssignAction = new AssignAction(iAssignActionType, "",
                oDocAssignInfo.getCurrentState(), oDocAssignInfo.getPrevState());
        IAssignResult oAssignResult = mAssignStateMachine.calculate(oAssignAction);
        oDocAssignInfo.setAssignType("active");
        oDocAssignInfo.setSaveDocument(fSaveDocument);
        manageAssignment(oDocAssignInfo, oAssignResult, null, 100, strUser);
    }

    /**
     * If Impersonation is enabled, return session manager connected as SysId.
     * Otherwise, return the regular session manager.
     */    
    private IDfSessionManager getImpersonationSessionMgr()
    {
        // The SysId manager is returned only when initSysUser completed. Otherwise, assignment
        // work runs through the ordinary manager as the configured user.
        if (mfIsSystemSessionEnabled)
        {
            return mSysSessionMgr;
        }
        else
        {
            // If not using SysId, use session for current user.
            return mCiSharedInfo.getConfigurationMgr().getSessionMgr(false);
        }
    }

    /**
     * Looking up the SysId file, store the signature block for login
     * Still need to call initSysSessionMgr, however, to create the SessionMgr
     * NOTE: this thows CIExceptions instead of DfExceptions b'/c caller is using this
     * @param oSession
     */    
    private void initSysUser(IDfSession oSession) throws CiException
    {

        // Turns impersonation on only when it is configured and the object ci.dat under the root
        // admin path yields a local content file. A missing object or an empty file path throws
        // 10004, naming the path and the docbase.
        try
        {
            // Cleared first, so any early return or exception leaves impersonation off. It is set
            // true only as the last step.
            mfIsSystemSessionEnabled = false;
            if (!mCiSharedInfo.getConfigurationMgr()
                       .getImpersonateOnAssignment())
               return;
            

            String strPath = new StringBuilder()
                    .append(mCiSharedInfo.getConfigurationMgr().getRootAdminPath())
                    .append("/").append("ci.dat").toString();

            boolean fIsValidFile = true;
            String strFile = null;

            IDfSysObject oDocument = (IDfSysObject) oSession
                    .getObjectByPath(strPath);
            if (oDocument == null)
            {
                fIsValidFile = false;
            }

            if (fIsValidFile)
            {
                // getFile with null obtains a local file path for the object's content. An empty
                // path is treated the same as a missing object.
                strFile = oDocument.getFile(null);
                if (strFile == null || strFile.length() == 0)
                {
                    fIsValidFile = false;
                }
            }

            if (fIsValidFile)
            {
                parseSysUserFile(new File(strFile));
            }

            if (!fIsValidFile)
            {
                throw new CiException(10004, CiRes
                        .getString("CI.Error.CannotFindSysUserFile", strPath,
                                oSession.getDocbaseName()));
            }

            mfIsSystemSessionEnabled = true;
        }
        catch(DfException e)
        {
            throw new CiException(e);
        }
        catch(IOException e)
        {
            throw new CiException(e);
        }
    }
        
    private void parseSysUserFile(File oFile)
        throws IOException 
    {
        // Closing the DataInputStream in the finally block also closes the buffered and file
        // streams beneath it, even when building SecureLoginInfo throws.
        FileInputStream oFileInput = new FileInputStream(oFile);
        BufferedInputStream oBufInput = new BufferedInputStream(oFileInput);
        DataInputStream in = new DataInputStream(oBufInput);
        try
        {
            mSecureLoginInfo = new SecureLoginInfo(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Initialize CIS DocProcessor's session manager, logging in using the SysId info.
     * initSysUser must run before calling this to retrieve the signature block for login
     * @param oSession
     */
    private void initSysSessionMgr(IDfSession oSession) throws CiException {
        try {
            if (!mfIsSystemSessionEnabled)
                return;
            // Creates the manager from the local client and the docbase name of the constructor's
            // session, logging in with the login info parsed from the file.
            mSysSessionMgr = mSecureLoginInfo.getSessionMgr(DfClient
                    .getLocalClient(), oSession.getDocbaseName());
            return;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        catch (IOException e)
        {
            throw new CiException(e);
        }
    }
}
