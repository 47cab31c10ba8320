/*
 * Enables a repository for CI processing and hands out the shared CI services once lazily built.
 * Every public accessor calls checkConfiguration, which builds one CiSharedInfo from the session
 * manager and repository name on first use and keeps it in mCiSharedInfo. enableDocbase runs setup
 * over a single session, in this order: roles, the shared ACL, the folder tree, default objects
 * when needed, then registered tables. getVersion(int) and updateSystemUserInfo reach the
 * "production" and "development" servers through client managers taken from the shared info and
 * release each one after use. release closes the shared info and ends the resource registration
 * made by the constructor.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.IDocsetRun;
import com.seldevia.ci.ISynchronizer;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.command.GetServerVersionStringCommand;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfBusinessObject;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * Public methods synchronize on this instance, so lazy setup of mCiSharedInfo and the enable
 * sequence do not interleave between threads sharing one manager.
 */
public class CiManager extends DfSingleDocbaseModule implements ICiManager, IDfBusinessObject
{
    /**
     * Registers the CI message bundle before anything can log, and reports this object to the
     * resource monitor; release() makes the matching report.
     */
    public CiManager()
    {
        DfLogger.registerResourceBundle(CiRes.getResourceBundle());
        ReleasableResourceMonitor.resourceTaken(this);
    }

    public String getVersion()
    {
        return "7.0.0.0";
    }

    public String getVendorString()
    {
        return "Copyright (c) 1998-2012 Example Vendor Inc. All Rights Reserved.";
    }

    /**
     * Accepts any service version string, including null, because the argument is never read.
     */
    public boolean isCompatible(String serviceVersion)
    {
        return true;
    }

    /**
     * No feature is supported: the result is false for every name.
     */
    public boolean supportsFeature(String feature)
    {
        return false;
    }

    /**
     * Each service accessor follows the same pattern: build the shared info if this is the first
     * use, then return the service it holds. Initialization failures surface here as CiException.
     */
    public synchronized IDocProcessor getDocProcessor()
        throws CiException
    {
        checkConfiguration();
        return mCiSharedInfo.getDocProcessor();
    }

    /**
     * Same lazy-initialization path as getDocProcessor; the configuration manager also backs
     * isCiEnabled and isCiAutoProcessingEnabled.
     */
    public synchronized IConfigurationMgr getConfigurationMgr()
        throws CiException
    {
        checkConfiguration();
        return mCiSharedInfo.getConfigurationMgr();
    }

    public synchronized ITaxonomyMgr getTaxonomyMgr()
        throws CiException
    {
        checkConfiguration();
        return mCiSharedInfo.getTaxonomyMgr();
    }

    public synchronized ISynchronizer getSynchronizer()
        throws CiException
    {
        checkConfiguration();
        return mCiSharedInfo.getSynchronizer();
    }

    /**
     * Reports false instead of throwing when initialization fails with error code 10002; any other
     * initialization error is rethrown to the caller.
     */
    public synchronized boolean isCiEnabled()
        throws CiException
    {
        try
        {
            checkConfiguration();
        }
        catch(CiException ce)
        {
            if(ce.getErrorCode() == 10002)
                return false;
            else
                throw ce;
        }
        // Reached only after checkConfiguration succeeded, so mCiSharedInfo is set here.
        return mCiSharedInfo.getConfigurationMgr().isCiEnabled();
    }

    public synchronized boolean isCiAutoProcessingEnabled()
        throws CiException
    {
        // The && short-circuits, so when isCiEnabled returns false after a 10002 failure, the
        // uninitialized shared info is never touched.
        return isCiEnabled() && mCiSharedInfo.getConfigurationMgr().isAutoProcessingEnabled();
    }

    /**
     * Checks the repository schema only, without initializing the shared info. It is true only
     * when all seven CI types exist.
     */
    public synchronized boolean isCiCapable()
        throws CiException
    {
        boolean fIsEnabled;
label0:
        {
            fIsEnabled = false;
            try
            {
                // The || chain stops at the first missing type, and the break leaves fIsEnabled
                // false; each validateType call takes and releases its own session.
                if(!validateType("dm_ci_config") || !validateType("dm_taxonomy") || !validateType("dm_category") || !validateType("dm_category_class") || !validateType("dm_category_assign") || !validateType("dm_docset") || !validateType("dm_docset_run"))
                    break label0;
                fIsEnabled = true;
            }
            catch(DfException oEx)
            {
                // A lookup failure is wrapped rather than reported as "not capable", so callers
                // can tell a missing type from a repository error.
                throw new CiException(oEx);
            }
        }
        return fIsEnabled;
    }

    /**
     * Requires a superuser login. Roles, the ACL, folders and tables are always created or kept,
     * while default configuration objects are written only when no existing configuration shows
     * prior use.
     */
    public synchronized void enableDocbase(String strCategoryPath, String strRootAdminPath, String strProdHost, String strDevHost)
        throws CiException
    {
        IDfSession oSession = null;
        try
        {
            oSession = getSession();
            IDfUser oUser;
            // The rights check runs before anything is created, so a non-superuser gets error
            // 10037 and the repository is left unchanged.
            if(!(oUser = oSession.getUser(oSession.getLoginUserName())).isSuperUser())
                throw new CiException(10037, CiRes.getString("CI.Error.InsufficientUserRights", oSession.getLoginUserName(), "superuser", "enableDocbase"));
            // isCiEnabled may initialize the shared info as a side effect; it returns false rather
            // than throwing when that fails with code 10002.
            boolean saysIsEnabled = isCiEnabled();
            boolean isEnabled = false;
            if(saysIsEnabled)
            {
                ICiConfig oConfig;
                try
                {
                    // A failure reading the configuration is treated like a missing one, which
                    // leaves isEnabled false and leads to the defaults being rewritten.
                    oConfig = DocbaseUtil.findConfig(oSession);
                }
                catch(DfException e)
                {
                    oConfig = null;
                }
                // The repository counts as already set up if the client or auto-processing flag is
                // on, or if either server host differs from "localhost". Example: both flags false
                // and both hosts "localhost" gives isEnabled false, so the defaults are applied
                // again.
                if(oConfig != null)
                    isEnabled = oConfig.getCiClientEnabled() || oConfig.getAutoProcEnabled() || !"localhost".equals(oConfig.getCiServerHostProd()) || !"localhost".equals(oConfig.getCiServerHostDev());
            }
            Logger.logDebug(this, (new StringBuilder()).append("Enable docbase: ").append(saysIsEnabled).append(saysIsEnabled && !isEnabled ? " (but enabling again as most certainly enabled by old WebPublisher incorrect code)" : "").toString());
            // Roles come first because createACL grants rights to these role groups, and the ACL
            // comes before the folders because each new folder is given it.
            createRoles(oSession);
            IDfACL oACL = createACL(oSession);
            createFolderTree(oSession, strCategoryPath, strRootAdminPath, oACL);
            // Default parameters rely on the folder tree just built: the configuration is linked
            // into Configuration, the class into Classes and the docset into DocumentSets.
            if(!isEnabled)
                createDefaultParametersAndRightsInDocbase(strCategoryPath, strRootAdminPath, strProdHost, strDevHost, oSession);
            createTables(oSession);
        }
        catch(DfException oEx)
        {
            throw new CiException(oEx);
        }
        finally
        {
            // The session is released before checkConfiguration runs, since privateInitialize
            // takes a session of its own.
            if(oSession != null)
                releaseSession(oSession);
        }
        // Initializes the shared info after setup, so the services returned afterwards see the new
        // configuration objects.
        checkConfiguration();
    }

    private void createTables(IDfSession oSession)
        throws DfException
    {
        // Runs on every enable, including when the defaults were skipped; the group name
        // "admingroup" is the only input passed to the creator.
        RegisteredTableCreator tableCreator = new RegisteredTableCreator("admingroup");
        tableCreator.createTables(oSession);
    }

    /**
     * Empty or null arguments get defaults here: "/Categories", "/System/Applications/CI" and
     * "localhost" for both hosts. These defaults apply only to the configuration and objects
     * written by this method.
     */
    private void createDefaultParametersAndRightsInDocbase(String strCategoryPath, String strRootAdminPath, String strProdHost, String strDevHost, IDfSession oSession)
        throws CiException
    {
        try
        {
            Logger.logDebug(this, "create or update default parameters and rights for enable docbase");
            if(strCategoryPath == null || strCategoryPath.length() == 0)
                strCategoryPath = "/Categories";
            if(strRootAdminPath == null || strRootAdminPath.length() == 0)
                strRootAdminPath = "/System/Applications/CI";
            if(strProdHost == null || strProdHost.length() == 0)
                strProdHost = "localhost";
            if(strDevHost == null || strDevHost.length() == 0)
                strDevHost = "localhost";
            // The type default ACL refers to "CI Default ACL" by name, which createACL created
            // earlier in enableDocbase.
            setDefaultAclForCiTypes(oSession);
            createUpdateConfig(oSession, strRootAdminPath, strCategoryPath, strProdHost, strDevHost);
            // Creation is skipped if a class with the localized default name already exists under
            // Classes, so repeated enables do not duplicate it.
            createCategoryClass(oSession, strRootAdminPath, CiRes.getString("CI.Msg.DefaultCategoryClassName"), CiRes.getString("CI.Msg.DefaultCategoryClassDescription"), "keywords");
            createUser(oSession, "cismanpr");
            createUser(oSession, "cisautpr");
            createDocset(oSession, CiRes.getString("CI.Msg.DefaultDocsetName"), CiRes.getString("CI.Msg.DefaultDocsetDescription"), strRootAdminPath, false);
            // Runs last, so the docset and docset run just created are also moved onto the shared
            // ACL.
            ensureCiDefaultACL(oSession);
        }
        catch(DfException oEx)
        {
            throw new CiException(oEx);
        }
    }

    /**
     * Public entry point that reapplies the shared ACL to existing CI objects over its own
     * session. It does not require the shared info to be initialized.
     */
    public synchronized void ensureCiDefaultACL()
        throws CiException
    {
        IDfSession session = null;
        try
        {
            session = getSession();
            ensureCiDefaultACL(session);
        }
        catch(DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if(session != null)
                releaseSession(session);
        }
    }

    /**
     * Only objects of these four types are updated; configuration and taxonomy objects keep
     * whatever ACL they have.
     */
    private void ensureCiDefaultACL(IDfSession session)
        throws DfException
    {
        setAclForAllObjects(session, "dm_docset");
        setAclForAllObjects(session, "dm_docset_run");
        setAclForAllObjects(session, "dm_category");
        setAclForAllObjects(session, "dm_category_class");
    }

    /**
     * Reuses the single configuration object found by DocbaseUtil or creates a new one in the
     * Configuration folder. In both cases every flag below is overwritten, so earlier settings are
     * replaced.
     */
    private void createUpdateConfig(IDfSession oSession, String strRootAdminPath, String strCategoryPath, String strProdHost, String strDevHost)
        throws DfException
    {
        ICiConfig oCiConfig;
        if((oCiConfig = DocbaseUtil.findConfig(oSession)) == null)
        {
            oCiConfig = (ICiConfig)oSession.newObject("dm_ci_config");
            oCiConfig.link((new StringBuilder()).append(strRootAdminPath).append("/").append("Configuration").toString());
        }
        oCiConfig.setFullText(false);
        oCiConfig.setCiEnabled(true);
        oCiConfig.setCiClientEnabled(true);
        oCiConfig.setAutoProcEnabled(true);
        oCiConfig.setManualProcEnabled(true);
        oCiConfig.setAssignAsLink(false);
        oCiConfig.setAssignAsAttribute(true);
        oCiConfig.setAutoWorkflow(true);
        oCiConfig.setManualWorkflow(false);
        oCiConfig.setCategoryOwnerSuggest(false);
        oCiConfig.setImpersonateOnAssignment(false);
        oCiConfig.setRootCategoryPath(strCategoryPath);
        oCiConfig.setRootAdminPath(strRootAdminPath);
        oCiConfig.setCiServerHostProd(strProdHost);
        oCiConfig.setCiServerHostDev(strDevHost);
        oCiConfig.save();
    }

    /**
     * The category root and admin root are created first, so the nine subfolders under the admin
     * path always have their parent.
     */
    private void createFolderTree(IDfSession oSession, String strCategoryPath, String strRootAdminPath, IDfACL oACL)
        throws CiException
    {
        createFolder(oSession, strCategoryPath, oACL);
        createFolder(oSession, strRootAdminPath, oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("Classes").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("Configuration").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("DocumentSets").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("Runs").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("XMLTaxonomies").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("TaxonomySnapshots").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("AttributeProcessing").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("DocsetConfiguration").toString(), oACL);
        createFolder(oSession, (new StringBuilder()).append(strRootAdminPath).append("/").append("MetadataExtractionRules").toString(), oACL);
    }

    /**
     * Stores the system login for the CI servers in the repository and pushes it to both servers.
     * Both user and password must be non-empty, or error 10006 is raised before any session is
     * opened.
     */
    public synchronized void updateSystemUserInfo(String strRootAdminPath, String strUser, String strPassword)
        throws CiException
    {
        IDfSession oSession = null;
        try
        {
            if(strUser == null || strUser.length() == 0 || strPassword == null || strPassword.length() == 0)
                throw new CiException(10006, CiRes.getString("CI.Error.InvalidParameters", "updateSystemUserInfo()"));
            checkConfiguration();
            oSession = getSession();
            // strRootAdminPath is not defaulted here; if that folder does not exist, the
            // RuntimeException from updateSystemUserDataFile passes through without being wrapped.
            updateSystemUserDataFile(oSession, strRootAdminPath, strUser, strPassword);
        }
        catch(DfException oEx)
        {
            throw new CiException(oEx);
        }
        catch(IOException oEx)
        {
            throw new CiException(oEx);
        }
        finally
        {
            if(oSession != null)
                releaseSession(oSession);
        }
    }

    /**
     * Component 0 selects the production server and 1 the development server; any other value
     * fails with error 10006 before any lock or server contact.
     */
    public String getVersion(int component)
        throws CiException
    {
        String serverType;
        if(component == 0)
            serverType = "production";
        else
        if(component == 1)
            serverType = "development";
        else
            throw new CiException(10006, CiRes.getString("CI.Error.InvalidParameters2", "getVersion()", (new StringBuilder()).append("component is ").append(component).append(", must be 0 (prod server) or 1 (test server).").toString()));
        CISClientManager cisClientMgr;
        // Only getting the client manager holds this instance's lock. The command is sent
        // afterwards, so other synchronized calls are not blocked while the server answers.
        synchronized(this)
        {
            checkConfiguration();
            cisClientMgr = mCiSharedInfo.getCISClientMgr(serverType);
        }
        GetServerVersionStringCommand c = CommandFactory.createServerVersionStringCommand(0);
        try
        {
            cisClientMgr.sendCommand(c);
        }
        finally
        {
            // The manager is released even when sendCommand throws; the version string is read
            // from the command object only after a successful send.
            cisClientMgr.release();
        }
        return c.getVersionString();
    }

    /**
     * Safe to call before initialization: the monitor is updated either way, and the shared info
     * is released only if it was built.
     */
    public synchronized void release()
    {
        ReleasableResourceMonitor.resourceReleased(this);
        if(mCiSharedInfo != null)
            mCiSharedInfo.release();
    }

    /**
     * Builds the shared info once. The flag is set only after construction succeeds, so a failed
     * attempt is retried on the next checkConfiguration.
     */
    private void privateInitialize()
        throws CiException
    {
        IDfSession oSession;
        try
        {
            // A session is acquired first so that an unreachable repository fails here as
            // CiException before any shared state is built.
            oSession = getSession();
        }
        catch(DfException oEx)
        {
            throw new CiException(oEx);
        }
        try
        {
            mCiSharedInfo = new CiSharedInfo(getSessionManager(), getDocbaseName());
            // A host set through forceServerHostFORTESTSONLY before initialization is applied now;
            // one set afterwards is applied directly by that method, so both orders reach the
            // shared info.
            if(m_forcedServerHostFORTESTSONLY != null)
                ((CiSharedInfo)mCiSharedInfo).forceServerHostFORTESTSONLY(m_forcedServerHostFORTESTSONLY, m_forcedServerPortFORTESTSONLY);
            mfServiceInitialized = true;
        }
        finally
        {
            releaseSession(oSession);
        }
    }

    private void checkConfiguration()
        throws CiException
    {
        if(!mfServiceInitialized)
            privateInitialize();
    }

    /**
     * Returns true when the repository knows the type name. The session is released even if the
     * lookup throws.
     */
    private boolean validateType(String strType)
        throws DfException
    {
        IDfSession session = getSession();
        boolean flag;
        try
        {
            flag = session.getType(strType) != null;
        }
        finally
        {
            releaseSession(session);
        }
        return flag;
    }

    /**
     * Creates every missing element of a slash-separated path, leaving existing ones untouched.
     * Example: "/System/Applications/CI" checks "/System", making a cabinet if absent, then
     * "/System/Applications" and "/System/Applications/CI" as folders linked to their parents.
     * Empty tokens are skipped, so "//A" behaves like "/A".
     */
    private void createFolder(IDfSession oSession, String strFolder, IDfACL oACL)
        throws CiException
    {
        try
        {
            StringTokenizer oTokenizer = new StringTokenizer(strFolder, "/");
            StringBuilder strPath = new StringBuilder();
            for(int iDepth = 0; oTokenizer.hasMoreTokens(); iDepth++)
            {
                String strName = oTokenizer.nextToken();
                IDfFolder oFolder;
                // Each lookup uses the path built so far plus a slash and the current name, so the
                // first element is looked up at the root.
                if((oFolder = oSession.getFolderByPath((new StringBuilder()).append(strPath.toString()).append("/").append(strName).toString())) == null)
                {
                    // The first path element is a cabinet, deeper ones are folders
                    boolean fIsCabinet = iDepth == 0;
                    oFolder = (IDfFolder)oSession.newObject(fIsCabinet ? "dm_cabinet" : "dm_folder");
                    oFolder.setObjectName(strName);
                    if(!fIsCabinet)
                        oFolder.link(strPath.toString());
                    if(oACL != null)
                    {
                        oFolder.setACL(oACL);
                        oFolder.save();
                    }
                    oFolder.save();
                }
                // The prefix grows only after the element exists, so the next iteration links into
                // the folder just found or created.
                strPath.append('/');
                strPath.append(strName);
            }

        }
        catch(DfException oEx)
        {
            throw new CiException(oEx);
        }
    }

    /**
     * Idempotent by path: a class already at Classes/strName is left as it is, with none of its
     * settings changed.
     */
    private void createCategoryClass(IDfSession oSession, String strRootAdminPath, String strName, String strDescription, String strTargetAttribute)
        throws DfException
    {
        String strParentPath = (new StringBuilder()).append(strRootAdminPath).append("/").append("Classes").toString();
        IDfFolder oFolder;
        // The Classes folder must already exist; createFolderTree runs earlier in enableDocbase to
        // provide it.
        if((oFolder = oSession.getFolderByPath(strParentPath)) == null)
            throw new RuntimeException((new StringBuilder()).append("Missing system folder: ").append(strParentPath).toString());
        ICategoryClass oCategoryClass;
        if((oCategoryClass = (ICategoryClass)oSession.getObjectByPath((new StringBuilder()).append(strParentPath).append("/").append(strName).toString())) != null)
        {
            return;
        } else
        {
            oCategoryClass = (ICategoryClass)oSession.newObject("dm_category_class");
            oCategoryClass.setObjectName(strName);
            oCategoryClass.setDescription(strDescription);
            oCategoryClass.setTargetAttribute(strTargetAttribute);
            // A new class is created with source "cis", full text off and every evidence and
            // keyword setting "off".
            oCategoryClass.setSource("cis");
            oCategoryClass.setEvidencePropagationType("off");
            oCategoryClass.setEvidencePropagationConf("");
            oCategoryClass.setCategoryEvidenceConf("off");
            oCategoryClass.setImpliedKeywordConf("off");
            oCategoryClass.setKeywordConf("off");
            oCategoryClass.setFullText(false);
            oCategoryClass.save();
            return;
        }
    }

    /**
     * Does nothing if a user with this name exists; otherwise creates the user with the OS name
     * equal to the user name and an empty address.
     */
    private void createUser(IDfSession oSession, String strName)
        throws DfException
    {
        IDfUser oUser;
        if((oUser = oSession.getUser(strName)) != null)
            return;
        oUser = (IDfUser)oSession.newObject("dm_user");
        oUser.setUserName(strName);
        oUser.setUserOSName(strName, "");
        oUser.setUserAddress("");
        oUser.setClientCapability(1);
        oUser.save();
    }

    /**
     * Idempotent by path under DocumentSets. A new docset gets a matching docset run linked by the
     * docset's object id.
     */
    private void createDocset(IDfSession session, String name, String description, String rootAdminPath, boolean fQueueBound)
        throws DfException
    {
        String parentPath = (new StringBuilder()).append(rootAdminPath).append("/").append("DocumentSets").toString();
        IDfFolder folder;
        if((folder = session.getFolderByPath(parentPath)) == null)
            throw new RuntimeException((new StringBuilder()).append("Missing system folder: ").append(parentPath).toString());
        IDocset docset;
        if((docset = (IDocset)session.getObjectByPath((new StringBuilder()).append(parentPath).append("/").append(name).toString())) != null)
            return;
        docset = (IDocset)session.newObject("dm_docset");
        docset.setObjectName(name);
        createDocsetRun(session, name, docset.getObjectId());
        docset.setFullText(false);
        docset.setDescription(description);
        docset.setQueueBound(fQueueBound);
        // The docset is first saved with an empty query; when it is not queue bound, DocbaseUtil
        // then sets the default query and it is saved a second time.
        docset.setQuery("", "none");
        docset.save();
        if(!fQueueBound)
        {
            DocbaseUtil.setDefaultDocsetQuery(docset);
            docset.save();
        }
    }

    /**
     * The run has run type "production", no start time, and the same name as its docset.
     */
    private void createDocsetRun(IDfSession session, String name, IDfId docset)
        throws DfException
    {
        IDocsetRun docsetRun = (IDocsetRun)session.newObject("dm_docset_run");
        docsetRun.setFullText(false);
        docsetRun.setObjectName(name);
        docsetRun.setDocsetId(docset);
        docsetRun.setRunType("production");
        docsetRun.setStartTime(null);
        docsetRun.save();
    }

    /**
     * Writes the serialized login to a hidden binary document "ci.dat" in the admin root, then
     * sends the same update command to the production server and then the development server.
     */
    private void updateSystemUserDataFile(IDfSession oSession, String strRootAdminPath, String strUser, String strPassword)
        throws DfException, IOException
    {
        String strName = "ci.dat";
        String strFormat = "binary";
        IDfFolder oFolder;
        if((oFolder = oSession.getFolderByPath(strRootAdminPath)) == null)
            throw new RuntimeException((new StringBuilder()).append("Missing system folder: ").append(strRootAdminPath).toString());
        IDfSysObject oDocument;
        // An existing "ci.dat" is reused and its content replaced; only a new document needs to be
        // linked into the folder.
        if((oDocument = (IDfSysObject)oSession.getObjectByPath((new StringBuilder()).append(strRootAdminPath).append("/").append(strName).toString())) == null)
        {
            oDocument = (IDfDocument)oSession.newObject("dm_document");
            oDocument.setObjectName(strName);
            oDocument.link(strRootAdminPath);
        }
        oDocument.setContentType(strFormat);
        oDocument.setFullText(false);
        oDocument.setHidden(true);
        ByteArrayOutputStream oByteArrayOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(oByteArrayOut);
        // SecureLoginInfo writes its own byte form into the stream; that buffer becomes the
        // document content.
        SecureLoginInfo oSecureLoginInfo = new SecureLoginInfo(strUser, strPassword);
        oSecureLoginInfo.saveInto(out);
        oDocument.setContent(oByteArrayOut);
        IDfACL oACL;
        // The ACL is applied only if "CI Default ACL" exists; otherwise the document keeps its
        // default ACL.
        if((oACL = oSession.getACL(null, "CI Default ACL")) != null)
            oDocument.setACL(oACL);
        oDocument.save();
        Command command = CommandFactory.createUpdateSystemUserCommand(strUser, strPassword, mCiSharedInfo.getDocbaseName());
        // If sending to production throws, the development server is not contacted, though the
        // document has already been saved.
        CISClientManager cisClientMgrProd = mCiSharedInfo.getCISClientMgr("production");
        try
        {
            cisClientMgrProd.sendCommand(command);
        }
        finally
        {
            cisClientMgrProd.release();
        }
        // A separate manager is taken for development and released in its own finally block.
        CISClientManager cisClientMgrDev = mCiSharedInfo.getCISClientMgr("development");
        try
        {
            cisClientMgrDev.sendCommand(command);
        }
        finally
        {
            cisClientMgrDev.release();
        }
    }

    /**
     * ALTER TYPE on these types needs base-type changes allowed; the finally block turns that flag
     * off again even if one statement fails.
     */
    private void setDefaultAclForCiTypes(IDfSession session)
        throws DfException
    {
        setTypeUpdateEnable(session, true);
        try
        {
            setDefaultAclForType(session, "dm_category");
            setDefaultAclForType(session, "dm_taxonomy");
            setDefaultAclForType(session, "dm_ci_config");
            setDefaultAclForType(session, "dm_category_class");
            setDefaultAclForType(session, "dm_docset");
            setDefaultAclForType(session, "dm_docset_run");
        }
        finally
        {
            setTypeUpdateEnable(session, false);
        }
    }

    /**
     * The taxonomy manager role is created first, with the login user as a member, so it exists
     * when it is added to the category owner role as subgroup and group admin.
     */
    private void createRoles(IDfSession oSession)
        throws DfException
    {
        createGroup(oSession, "ci_taxonomy_manager_role", "Content Intelligence: Taxonomy Management Role", "role", null, null, oSession.getLoginUserName());
        String oGroups[] = {
            "ci_taxonomy_manager_role"
        };
        createGroup(oSession, "ci_category_owner_role", "Content Intelligence: Category Owner Role", "role", oGroups, "ci_taxonomy_manager_role", null);
    }

    /**
     * An existing group with this name is returned early and left unchanged, so its members and
     * admin are not updated.
     */
    private void createGroup(IDfSession oSession, String strName, String strDescr, String strClass, String oSubGroupList[], String strGroupAdmin, String strGroupUser)
        throws DfException
    {
        IDfGroup oGroup;
        if((oGroup = oSession.getGroup(strName)) != null)
            return;
        oGroup = (IDfGroup)oSession.newObject("dm_group");
        oGroup.setGroupName(strName);
        oGroup.setDescription(strDescr);
        oGroup.setGroupClass(strClass);
        oGroup.setOwnerName(oSession.getLoginUserName());
        // group_admin is set only when the group type has that attribute.
        if(strGroupAdmin != null && oGroup.hasAttr("group_admin"))
            oGroup.setGroupAdmin(strGroupAdmin);
        if(oSubGroupList != null)
        {
            for(String strSubGroup : oSubGroupList)
            {
                // Subgroups already in the group are skipped, so the same name is never added
                // twice.
                if(!oGroup.isGroupInGroup(strSubGroup))
                    oGroup.addGroup(strSubGroup);
            }

        }
        if(strGroupUser != null)
            oGroup.addUser(strGroupUser);
        oGroup.save();
    }

    /**
     * Looks up "CI Default ACL" by name with no domain; if found, it is returned unchanged, so
     * grants are applied only when the ACL is first created.
     */
    private IDfACL createACL(IDfSession oSession)
        throws DfException
    {
        IDfACL oACL;
        if((oACL = oSession.getACL(null, "CI Default ACL")) != null)
            return oACL;
        oACL = (IDfACL)oSession.newObject("dm_acl");
        oACL.setACLClass(0);
        oACL.setDomain("dm_dbo");
        oACL.setObjectName("CI Default ACL");
        oACL.setDescription("Content Intelligence Default ACL");
        oACL.grant("ci_taxonomy_manager_role", 7, null);
        oACL.grant("ci_category_owner_role", 6, null);
        oACL.grant("dm_owner", 7, null);
        oACL.grant("dm_world", 4, null);
        // admingroup is granted rights only if that group exists in this repository.
        IDfGroup oAdminGroup = oSession.getGroup("admingroup");
        if(oAdminGroup != null)
            oACL.grant("admingroup", 7, null);
        oACL.save();
        return oACL;
    }

    /**
     * Example for "dm_docset": ALTER TYPE dm_docset SET DEFAULT ACL = 'CI Default ACL'.
     */
    private void setDefaultAclForType(IDfSession session, String typeName)
        throws DfException
    {
        String query = (new StringBuilder()).append("ALTER TYPE ").append(typeName).append(" SET DEFAULT ACL = '").append("CI Default ACL").append("'").toString();
        DocbaseUtil.runDql(query, session);
    }

    // Switches the server flag that allows changes to base types on or off
    private void setTypeUpdateEnable(IDfSession oSession, boolean fEnable)
        throws DfException
    {
        // Example with fEnable true: the arguments are
        // "NULL,ALLOW_BASE_TYPE_CHANGES,ALLOW_CHANGE_FLAG,B,T".
        oSession.apiGet("apply", (new StringBuilder()).append("NULL,ALLOW_BASE_TYPE_CHANGES,ALLOW_CHANGE_FLAG,B,").append(fEnable ? "T" : "F").toString());
    }

    /**
     * Example for "dm_docset": UPDATE dm_docset OBJECTS SET acl_name = 'CI Default ACL', SET
     * acl_domain='dm_dbo' WHERE acl_name<>'CI Default ACL'. Objects already using that ACL name
     * are not touched, even if their domain differs.
     */
    private void setAclForAllObjects(IDfSession session, String type)
        throws DfException
    {
        String query = (new StringBuilder()).append("UPDATE ").append(type).append(" OBJECTS SET acl_name = '").append("CI Default ACL").append("', SET acl_domain='").append("dm_dbo").append("' WHERE acl_name<>'").append("CI Default ACL").append("'").toString();
        DocbaseUtil.runDql(query, session);
    }

    /**
     * Stores host and port for any later privateInitialize and, if the shared info already exists,
     * applies them to it at once.
     */
    synchronized void forceServerHostFORTESTSONLY(String host, int port)
    {
        m_forcedServerHostFORTESTSONLY = host;
        m_forcedServerPortFORTESTSONLY = port;
        if(mCiSharedInfo != null)
            ((CiSharedInfo)mCiSharedInfo).forceServerHostFORTESTSONLY(m_forcedServerHostFORTESTSONLY, m_forcedServerPortFORTESTSONLY);
    }

    private static final String BASE_TYPE_CHANGE_CMD = "apply";
    private static final String BASE_TYPE_CHANGE_PARAMS = "NULL,ALLOW_BASE_TYPE_CHANGES,ALLOW_CHANGE_FLAG,B,";
    private static final String ROLE_DESCR_TAXANOMY_MANAGER = "Content Intelligence: Taxonomy Management Role";
    private static final String ROLE_DESCR_CATEGORY_OWNER = "Content Intelligence: Category Owner Role";
    private static final String GROUP_CLASS_ROLE = "role";
    private static final String ACL_DESCR_CI_DEFAULT = "Content Intelligence Default ACL";
    private static final String ACL_DOMAIN_SYSTEM = "dm_dbo";
    private static final String OBJ_TYPE_DOCUMENT = "dm_document";
    private static final String USER_SUPERUSER = "superuser";
    private static final String RIGHTS_DOMAIN_OWNER = "dm_owner";
    private static final String RIGHTS_DOMAIN_WORLD = "dm_world";
    private static final String RIGHTS_DOMAIN_ADMINGROUP = "admingroup";
    private String m_forcedServerHostFORTESTSONLY;
    private int m_forcedServerPortFORTESTSONLY;
    /**
     * Set only by privateInitialize after the shared info is built; it is never reset, including
     * by release().
     */
    private boolean mfServiceInitialized;
    /**
     * Null until the first checkConfiguration succeeds; every accessor except release() reaches it
     * only after that check.
     */
    private ICiSharedInfo mCiSharedInfo;
}
