/*
 * Binds a content intelligence (CI) service to one repository (docbase) at a time and hands out
 * the document processor, configuration, taxonomy and synchronizer from a shared-info object that
 * is built lazily on first use. The docbase name, the shared info and two readiness flags form the
 * shared state: switchDocbase clears them, and checkConfiguration rebuilds them through
 * privateInitialize the next time a getter needs them. enableDocbase prepares a repository in a
 * fixed order: roles, default ACL, type default ACLs, folders, configuration object, category
 * class, users, docset, then initialization. The class also listens for CI events, reloading
 * configuration when the config object of its docbase is updated and unbinding when one is
 * destroyed. Every helper that opens a session releases it in a finally block.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICategoryClass;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.ICiEvent;
import com.seldevia.ci.ICiEventListener;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.IDocset;
import com.seldevia.ci.ISynchronizer;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.ci.util.LogUtil;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfACL;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfGroup;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The DfService base class supplies the session manager and cleanup hook, while the
 * ICiEventListener role lets the event coordinator call process on another thread path that reads
 * the same fields as the getters.
 */
public class CiService extends DfService implements ICiService, ICiEventListener
{
    /**
     * Service version string
     */
    public static final String VERSION = "1.0";
    /**
     * Returned unchanged by getVendorString.
     */
    public static final String COPYRIGHT = "Copyright (c) 1998-2007 EMC Corporation. All Rights Reserved.";
    public static final String FEATURE_LIST = "";

    /**
     * Sent through apiGet in setTypeUpdateEnable, which appends T or F to these parameters to
     * switch base type changes on or off.
     */
    private static final String BASE_TYPE_CHANGE_CMD =          "apply";
    private static final String BASE_TYPE_CHANGE_PARAMS =       "NULL,ALLOW_BASE_TYPE_CHANGES,ALLOW_CHANGE_FLAG,B,";
    /**
     * Both role descriptions are written onto the role groups by createRoles each time it runs.
     */
    private static final String ROLE_DESCR_TAXANOMY_MANAGER =   "Content Intelligence: Taxonomy Management Role";
    private static final String ROLE_DESCR_CATEGORY_OWNER =     "Content Intelligence: Category Owner Role";
    private static final String GROUP_CLASS_ROLE =              "role";
    /**
     * Used by createACLs when it sets up the default CI ACL in the system domain.
     */
    private static final String ACL_DESCR_CI_DEFAULT =          "Content Intelligence Default ACL";
    private static final String ACL_DOMAIN_SYSTEM =             "dm_dbo";
    private static final String OBJ_TYPE_DOCUMENT =             "dm_document";
    /**
     * Appears only as an argument of the insufficient rights message in enableDocbase.
     */
    private static final String USER_SUPERUSER =                "superuser";
    /**
     * Rights holders granted on the default ACL; admingroup is granted only if a group of that
     * name exists.
     */
    private static final String RIGHTS_DOMAIN_OWNER =           "dm_owner";
    private static final String RIGHTS_DOMAIN_WORLD =           "dm_world";
    private static final String RIGHTS_DOMAIN_ADMINGROUP =      "admingroup";


    //-----------------------------------------------------------------------------------------
    // Public service methods
    //-----------------------------------------------------------------------------------------
    public CiService()
    {
        super();

        // Registering the bundle first lets later logger calls resolve the CiRes message keys this
        // class passes.
        DfLogger.registerResourceBundle(CiRes.getResourceBundle());
    
        // listen for CI events
        CiEventCoordinator.access().registerListener(this);
    }

    /**
     * Rebinds only when the name changes, so calling initialize("a") twice keeps the already built
     * shared info; a null name always resets, after which getSession throws until a real name is
     * given.
     */
    synchronized public void initialize(String strDocbase)
    {
        if (strDocbase == null || !strDocbase.equals(mstrDocbase))
        {
            switchDocbase(strDocbase);
        }
    }

    /**
     * The listener is removed before the base cleanup so the coordinator stops calling process
     * while base resources are being released.
     */
    public void cleanupResources() throws DfServiceException
    {
        // stop listening for CI events
        CiEventCoordinator.access().unRegisterListener(this);

        super.cleanupResources();
    }

    /**
     * Gets the version of the service. 
     */
    public String getVersion()
    {
        return VERSION;
    }

    /**
     * Gets the vendor specific string indicating copyright. 
     */
    public String getVendorString()
    {
        return COPYRIGHT;
    }

    /**
     * Checks if this service is compatible with the specified version number.
     */
    public boolean isCompatible(String strVersion)
    {
        // Exact string match: "1.0" is compatible, "1.00" is not, and a null argument throws
        // NullPointerException.
        if (strVersion.equals(VERSION))
            return true;
        else
            return false;
    }

    /**
     * Checks if this service supports the specified feature
     * 
     * @return true if it supports the feature, false otherwise.
     */
    public boolean supportsFeature(String strFeature)
    {
        // Returns true for every argument, including null; FEATURE_LIST is not consulted.
        return true;
    }
    
    //-----------------------------------------------------------------------------------------
    // ICiService implementation
    //-----------------------------------------------------------------------------------------
    public synchronized IDocProcessor getDocProcessor() throws CiException
    {
        // Each getter first makes sure the shared info exists; all of them lock this object, the
        // same monitor checkConfiguration and switchDocbase use, so a getter never sees the shared
        // info half rebuilt.
        checkConfiguration();
        
        return mCiSharedInfo.getDocProcessor();
    }
    
    public synchronized IConfigurationMgr getConfigurationMgr() throws CiException
    {
        checkConfiguration();

        return mCiSharedInfo.getConfigurationMgr();
    }
    
    public synchronized ITaxonomyMgr getTaxonomyMgr() throws CiException
    {
        checkConfiguration();

        return mCiSharedInfo.getTaxonomyMgr();
    }
    
    public synchronized ISynchronizer getSynchronizer() throws CiException
    {
        checkConfiguration();

        return mCiSharedInfo.getSynchronizer();
    }
    
    public synchronized boolean isCiEnabled() throws CiException
    {
        // Failure to initialize is turned into a plain false only for error code 10002; any other
        // initialization error is wrapped and rethrown.
        try
        {
            checkConfiguration();
        }
        catch (CiException e)
        {
            if (e.getErrorCode() == 10002)
                return false;
            else
                throw new CiException(e);
        }

        return mCiSharedInfo.getConfigurationMgr().isCiEnabled();
    }
    
    public synchronized boolean isCiAutoProcessingEnabled() throws CiException
    {
        // The short circuit means auto processing is reported off whenever CI itself is off,
        // whatever the configuration flag says; it also guarantees checkConfiguration ran before
        // mCiSharedInfo is read.
        if (!isCiEnabled())
            return false;

        return mCiSharedInfo.getConfigurationMgr().isAutoProcessingEnabled();
    }
    
    public synchronized boolean isCiCapable() throws CiException
    {
        boolean fIsEnabled = false;
        
        try
        {
            // All seven object types must exist; the chain stops at the first missing one, and
            // each validateType call opens and releases its own session.
            if (validateType("dm_ci_config") &&
                validateType("dm_taxonomy") &&
                validateType("dm_category") &&
                validateType("dm_category_class") &&
                validateType("dm_category_assign") &&
                validateType("dm_docset") &&
                validateType("dm_docset_run"))
                
                fIsEnabled = true;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        return fIsEnabled;
    }
    
    /**
     * Not synchronized, and it does not use the shared info until the final checkConfiguration;
     * every step reuses existing objects, so running it again on an enabled docbase resets them to
     * these defaults.
     */
    public void enableDocbase(String strCategoryPath, String strRootAdminPath, String strProdHost, String strDevHost)
	throws CiException
    {
        IDfSession oSession = null;
        try
        {
            oSession = getSession();

            // make sure user is superuser
            IDfUser oUser = oSession.getUser(oSession.getLoginUserName());
            // The superuser check runs before any object is created, so a refused caller leaves
            // the repository untouched.
            if (!oUser.isSuperUser())
            {
                throw new CiException(10037,
                    CiRes.getString("CI.Error.InsufficientUserRights",            // NLS-IGNORE
                                    oSession.getLoginUserName(),
                                    CiService.USER_SUPERUSER,
                                    "enableDocbase"));                            // NLS-IGNORE
            }

            // fill in defaults if necessary
            if (strCategoryPath == null || strCategoryPath.length() == 0)
                strCategoryPath = "/Categories";

            // Null or empty arguments get defaults; a non-empty string, even one of spaces, is
            // used as given.
            if (strRootAdminPath == null || strRootAdminPath.length() == 0)
                strRootAdminPath = "/System/Applications/CI";

            if (strProdHost == null || strProdHost.length() == 0)
                strProdHost = "localhost";

            if (strDevHost == null || strDevHost.length() == 0)
                strDevHost = "localhost";
            
            // create roles
            createRoles(oSession);
            
            // create necessary ACLs
            IDfACL oACL = createACLs(oSession);
            
            // apply ACLs to ci types
            setAclForCiTypes(oSession);
            
            // create system folders and CI root category folder
            createFolderTree(oSession, strCategoryPath, strRootAdminPath, oACL);
            
            // create default configuration object
            createConfig(oSession, strRootAdminPath, strCategoryPath, strProdHost, strDevHost);
            
            // create default category class
            createCategoryClass(oSession, strRootAdminPath,
                                          CiRes.getString("CI.Msg.DefaultCategoryClassName"),              // NLS-IGNORE
                                          CiRes.getString("CI.Msg.DefaultCategoryClassDescription"),       // NLS-IGNORE
                                          "keywords");
            // create users
            createUser(oSession, "cismanpr");                                                                             // NLS-IGNORE
            // Like the first call, this reuses an existing user of that name and overwrites its OS
            // name, address and client capability.
            createUser(oSession, "cisautpr");                                                                             // NLS-IGNORE

            //create default docsets
            createDocset(oSession, CiRes.getString("CI.Msg.DefaultDocsetName"),                                           // NLS-IGNORE
                                   CiRes.getString("CI.Msg.DefaultDocsetDescription"),                                    // NLS-IGNORE
                                   strRootAdminPath, false);                                                              // NLS-IGNORE
        }
        catch (DfException e)
        {
            // Only repository errors are wrapped here; the CiException from the rights check
            // propagates unchanged.
            throw new CiException(e);
        }
        finally
        {
            // The session is released before checkConfiguration below, which opens its own.
            if (oSession != null) release(oSession);
        }

        //
        // If we got so far - the docbase is enabled for CI
        //
        // this will initialize CI service
        checkConfiguration();
    }

    /**
     * The ACL is looked up by name with no domain; if it is missing, error 10035 is raised before
     * any category is touched.
     */
    public void ensureCiDefaultACL() throws CiException
    {
        IDfSession oSession = null;
        
        try
        {
            oSession = getSession();
            
            IDfACL oACL = (IDfACL)oSession.getACL(null, "CI Default ACL");
            if (oACL == null)
                throw new CiException(10035, CiRes.getString("CI.Error.CannotLocateACL", "ensureCiDefaultACL()"));    // NLS-IGNORE

            // The qualifier refers to this same instance; the found ACL only proves the ACL
            // exists, since the update applies it by name.
            CiService.this.setAclForAllCategories(oSession, oACL);
        }
        catch(CiException e)
        {
            // A CiException passes through with its error code intact rather than being wrapped as
            // a generic repository error.
            throw e;            
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null) release(oSession);
        }
    }
    
    /**
     * Reuses the configuration object DocbaseUtil finds; only a new one is linked into the
     * Configuration folder, which createFolderTree must already have created.
     */
    private void createConfig(IDfSession oSession, String strRootAdminPath, String strCategoryPath, String strProdHost, String strDevHost) throws DfException
    {
        ICiConfig oCiConfig = DocbaseUtil.findConfig(oSession);

        if (oCiConfig == null)
        {
            oSession.newObject("dm_ci_config").getClass().getClassLoader();
            this.getClass().getClassLoader();
            oCiConfig = (ICiConfig)oSession.newObject("dm_ci_config");
            oCiConfig.link(strRootAdminPath + "/" + "Configuration"); // NLS-IGNORE
        }
        
        // Every flag is written on each run, so a setting changed by an administrator, such as
        // manual workflow turned on, is reset to these values when enableDocbase runs again.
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
        
        // One save persists all the flags, paths and host names set above.
        oCiConfig.save();
    }
    
    /**
     * The category folder gets the ACL, but createFolder applies it only to folders it creates, so
     * an existing category folder keeps its current ACL.
     */
    private void createFolderTree(IDfSession oSession, String strCategoryPath, String strRootAdminPath, IDfACL oACL) throws CiException
    {
        // create categories path first, with the ACL
        createFolder(oSession, strCategoryPath, oACL); // non-null ACL should be applied

        // createFolder also creates missing ancestors, so each later call only adds its last path
        // element once the root admin path exists.
        createFolder(oSession, strRootAdminPath, null);
        createFolder(oSession, strRootAdminPath + "/" + "Classes", null);                    // NLS-IGNORE
        createFolder(oSession, strRootAdminPath + "/" + "Configuration", null);              // NLS-IGNORE
        createFolder(oSession, strRootAdminPath + "/" + "DocumentSets", null);               // NLS-IGNORE
        createFolder(oSession, strRootAdminPath + "/" + "Runs", null);                       // NLS-IGNORE
        createFolder(oSession, strRootAdminPath + "/" + "XMLTaxonomies", null);              // NLS-IGNORE
    }    
    
    /**
     * Input is checked before checkConfiguration, so empty credentials fail with error 10006
     * without initializing the service; the root admin path is not checked here, and a missing
     * folder surfaces as a RuntimeException that none of the catch clauses below handle.
     */
    public void updateSystemUserInfo(String strRootAdminPath, String strUser, String strPassword) throws CiException
    {
        IDfSession oSession = null;
        
        try
        {
            // validate input values
            if (strUser == null || strUser.length() == 0 ||
                  strPassword == null || strPassword.length() == 0)
               throw new CiException(10006, CiRes.getString("CI.Error.InvalidParameters", "updateSystemUserInfo()"));    // NLS-IGNORE
            
            // Needed because updateSystemUserDataFile reads the docbase name and CIS client
            // managers from the shared info.
            checkConfiguration();
            
            oSession = getSession();
            
            // store data file and send it to CI servers
            updateSystemUserDataFile(oSession, strRootAdminPath, strUser, strPassword);            
        }
        catch (CiException e)
        {
            throw e;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        catch (IOException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null) release(oSession);
        }
    }
    
    /**
     * True only between a successful privateInitialize and the next switchDocbase.
     */
    public boolean isReadyToProcess()
    {
        return mfReadyToProcess;
    }

    /**
     * Events are dropped until the service is initialized, and only events about the dm_ci_config
     * type are considered.
     */
    public void process(ICiEvent oEvent)
    {
        if (!mfReadyToProcess)
            return;

        if (!oEvent.getObjectType().equals("dm_ci_config"))
            return;
        
        if (oEvent.getEventType() == 2) // update
        {
            // Comparing the event's docbase parameter keeps config updates in other repositories
            // from reloading this service's configuration.
            String strDocbase = oEvent.getFirstParameter("docbase_name");

            if (strDocbase != null && strDocbase.equals(mstrDocbase))
            {
                // Errors are logged rather than thrown because this runs as a listener callback
                // with no caller to handle them.
                try
                {
                    ((ConfigurationMgr)mCiSharedInfo.getConfigurationMgr()).initConfiguration();
                }
                catch (CiException e)
                {
                    LogUtil.error(this, "CI.Error.ErrorDuringEventProcessing", null, e);     // NLS-IGNORE
                }
            }
        }
        else if (oEvent.getEventType() == 3) // destroy
        {
            // Event type 3 unbinds the service whatever docbase the event names; getSession then
            // throws until initialize supplies a docbase again.
            switchDocbase(null);
        }
    }

    //-----------------------------------------------------------------------------------------
    // Service initialization code 
    //-----------------------------------------------------------------------------------------
    private void privateInitialize() throws CiException
    {
        // The session is only acquired and released; getting it makes a null docbase fail through
        // getSession before any shared info is built.
        IDfSession oSession = null;

        try
        {
            oSession = getSession();

            mCiSharedInfo = new CiSharedInfo(getSessionManager(), mstrDocbase);

            // Reapplies a host forced earlier through forceServerHost, so it survives each rebuild
            // of the shared info.
            if(m_forcedServerHost != null)
                 ((CiSharedInfo)mCiSharedInfo).forceServerHost(
                this.m_forcedServerHost, this.m_forcedServerPort);

            // Both flags are set only after the shared info was built without error, so a failed
            // attempt leaves the service uninitialized and the next call retries.
            mfServiceInitialized = true;

            mfReadyToProcess = true;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null) release(oSession);
        }
    }

    /**
     * Reentrant with the synchronized getters that call it; after the first success it returns at
     * once.
     */
    private synchronized void checkConfiguration() throws CiException
    {
        if (mfServiceInitialized)
            return;

        privateInitialize();
    }

    //-----------------------------------------------------------------------------------------
    // Implementation helpers
    //-----------------------------------------------------------------------------------------
    
    private IDfSession getSession() throws DfServiceException
    {
        // A null docbase, either never set or cleared by switchDocbase, is reported as an
        // unchecked exception rather than a repository error.
        if (mstrDocbase == null)
            throw new RuntimeException(CiRes.getString("CI.Error.InvalidDocbaseName", "null")); // NLS-IGNORE

        return getSessionManager().getSession(mstrDocbase);
    }

    /**
     * Every session obtained from getSession is handed back here in a finally block.
     */
    private void release(IDfSession oSession)
    {
        getSessionManager().release(oSession);
    }
    
    /**
     * Goes to the session manager directly; a type counts as present when getType returns a
     * non-null object.
     */
    private boolean validateType(String strType) throws CiException
    {
        IDfSessionManager sessionManager = getSessionManager();
        IDfSession oSession = null;
        IDfType type = null;
        
        try
        {        
            oSession = sessionManager.getSession(mstrDocbase);
            
            // use getType
            type = oSession.getType(strType);

            if (type != null)
                return true;
            else
                return false;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        finally
        {
            if (oSession != null) release(oSession);
        }
    }
        
    /**
     * Walks the path one element at a time, reusing existing folders and creating missing ones:
     * for "/System/Applications/CI" it looks up "/System" (a cabinet if created), then
     * "/System/Applications" and "/System/Applications/CI" (folders linked to their parent). It
     * returns the last folder, or null when the path has no elements; repeated slashes are skipped
     * by the tokenizer.
     */
    private IDfFolder createFolder(IDfSession oSession, String strFolder, IDfACL oACL) throws CiException
    {
        try
        {
            // Tokenize
            StringTokenizer oTokenizer = new StringTokenizer( strFolder, "/" ); // NLS-IGNORE
            // Starts empty so the first lookup is "/" plus the first element.
            StringBuffer  strPath = new StringBuffer();
            
            int iDepth = 0;
            IDfFolder oFolder = null;
            // Lookup every element of the path
            while( oTokenizer.hasMoreTokens() )
            {
                // Get a token
                String strName  = oTokenizer.nextToken();
                
                // Find a folder / cabinet
                oFolder = oSession.getFolderByPath(strPath.toString() + "/" + strName);                                        
                if (oFolder == null)
                {
                    // Only the first element of the path is a cabinet; every deeper element is a
                    // folder.
                    boolean fIsCabinet = (iDepth == 0);
                    
                    // Create cabinet or folder
                    oFolder = (IDfFolder) oSession.newObject( fIsCabinet ? "dm_cabinet" : "dm_folder" ); // NLS-IGNORE
                    
                    // Set the object name
                    oFolder.setObjectName(strName);
                    
                    // Link a folder into its parent; a cabinet stays top level
                    if( !fIsCabinet )
                    {     
                        // The parent path built so far already exists, either found or created on
                        // an earlier pass.
                        oFolder.link(strPath.toString());
                    }    

                    // The ACL is set only on objects created in this call, never on folders that
                    // already existed.
                    if (oACL != null)
                    {
                        oFolder.setACL(oACL);
                        oFolder.save();
                    }

                    // Save
                    oFolder.save();
                }
                
                // The path grows after each element whether it was found or created, so the next
                // lookup is one level deeper.
                strPath.append('/');
                strPath.append(strName);
                iDepth++;
            } //while (oTokenizer...
            
            return oFolder;
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
    }
        
    /**
     * Requires the Classes folder and throws an unchecked exception when it is missing; an object
     * already at that path is reused and every property below is overwritten with the defaults.
     */
    private ICategoryClass createCategoryClass(IDfSession oSession, String strRootAdminPath, String strName, String strDescription, String strTargetAttribute) throws DfException
    {
        ICategoryClass oCategoryClass = null;
            
        String strParentPath =  strRootAdminPath + "/" + "Classes"; // NLS-IGNORE            
        IDfFolder oFolder = oSession.getFolderByPath(strParentPath);
        if (oFolder == null)
            throw new RuntimeException("Missing system folder: " + strParentPath); // NLS-IGNORE
        
        oCategoryClass = (ICategoryClass)oSession.getObjectByPath(strParentPath + "/" + strName);
        if (oCategoryClass == null)
            oCategoryClass = (ICategoryClass)oSession.newObject("dm_category_class");
        
        oCategoryClass.setObjectName(strName); // NLS-IGNORE
        oCategoryClass.setDescription(strDescription); // default value
        
        // default value
        oCategoryClass.setTargetAttribute(strTargetAttribute); // Default is keywords NLS-IGNORE
        
        // default value
        oCategoryClass.setSource("cis"); // Our CIS module is default  NLS-IGNORE
        
        //
        // These are default values which override system values
        //

        oCategoryClass.setEvidencePropagationType("off");   // this means  don't include children evidence // NLS-IGNORE
        oCategoryClass.setEvidencePropagationConf("");      // NLS-IGNORE
        oCategoryClass.setCategoryEvidenceConf("off");      // NLS-IGNORE
        oCategoryClass.setImpliedKeywordConf("off");        // NLS-IGNORE
        oCategoryClass.setKeywordConf("off");               // NLS-IGNORE
        // All evidence and keyword options are switched off and full-text indexing disabled.
        oCategoryClass.setFullText(false); // no fulltext indexing
        
        oCategoryClass.save();
        
        return oCategoryClass;
    }
    
    /**
     * An existing user with that name is reused; either way the OS name, address and client
     * capability are rewritten and saved.
     */
    private IDfUser createUser(IDfSession oSession, String strName) throws DfException
    {
        IDfUser oUser = oSession.getUser(strName);
        if (oUser == null)
        {
            oUser = (IDfUser)oSession.newObject("dm_user");
            oUser.setUserName(strName);
        }
        
        oUser.setUserOSName(strName, "");                                    // NLS-IGNORE
        oUser.setUserAddress("");                                            // NLS-IGNORE
        oUser.setClientCapability(1);
        oUser.save();
        
        return oUser;
    }
    
    /**
     * Requires the DocumentSets folder; an existing docset with this name is reused and its query
     * reset to an empty one before being saved.
     */
    private IDocset createDocset(IDfSession oSession, String strName, String strDescription, String strRootAdminPath, boolean fQueueBound) throws DfException
    {            
        String strParentPath =  strRootAdminPath + "/" + "DocumentSets"; // NLS-IGNORE            
        IDfFolder oFolder = oSession.getFolderByPath(strParentPath);
        if (oFolder == null)
            throw new RuntimeException("Missing system folder: " + strParentPath); // NLS-IGNORE
        
        IDocset oDocSet = (IDocset)oSession.getObjectByPath(strParentPath + "/" + strName);
        if (oDocSet == null)
        {
            oDocSet = (IDocset)oSession.newObject("dm_docset");
            oDocSet.setObjectName(strName);
        }
        
        oDocSet.setFullText(false); // default
        oDocSet.setDescription(strDescription);
        oDocSet.setQueueBound(fQueueBound);
        oDocSet.setQuery("", "none");

        oDocSet.save();

        // Only a docset that is not queue bound gets the default query from DocbaseUtil, followed
        // by a second save to persist it; enableDocbase passes false, so its docset always gets
        // it.
        if (!fQueueBound)
        {
            DocbaseUtil.setDefaultDocsetQuery(oDocSet);
            oDocSet.save();
        }

        return oDocSet;
    }
    
    /**
     * Stores the credentials as a hidden binary document named ci.dat under the given folder, then
     * tells both CI servers about the new user.
     */
    private void updateSystemUserDataFile(IDfSession oSession, String strRootAdminPath, String strUser, String strPassword) throws DfException, IOException
    {
        String strParentPath = strRootAdminPath;
        String strName       = "ci.dat";
        String strFormat     = "binary";
        
        // prepare parent folder
        IDfFolder oFolder = oSession.getFolderByPath(strParentPath);
        if (oFolder == null)
            throw new RuntimeException("Missing system folder: " + strParentPath); // NLS-IGNORE

        // prepare object
        IDfSysObject oDocument = (IDfSysObject)oSession.getObjectByPath(strParentPath + "/" + strName);
        if (oDocument == null)
        {
            // A new object is linked into the admin folder; an existing ci.dat keeps its current
            // location.
            oDocument = (IDfDocument)oSession.newObject(CiService.OBJ_TYPE_DOCUMENT);
            oDocument.setObjectName(strName);
            oDocument.link(strParentPath);
        }

        // set object properties
        oDocument.setContentType(strFormat);
        oDocument.setFullText(false);
        oDocument.setHidden(true);

        // set content from credentials
        ByteArrayOutputStream oByteArrayOut = new ByteArrayOutputStream();
        // SecureLoginInfo writes into this stream, and the collected bytes become the document
        // content.
        DataOutputStream out = new DataOutputStream(oByteArrayOut);
        
        SecureLoginInfo oSecureLoginInfo = new SecureLoginInfo(strUser, strPassword);
        oSecureLoginInfo.saveInto(out);
        
        oDocument.setContent(oByteArrayOut);

        // Set default CI ACL if it exists by now
        IDfACL oACL = (IDfACL)oSession.getACL(null, "CI Default ACL");
        if (oACL != null)
            oDocument.setACL(oACL);

        // update sysobject
        oDocument.save();

        // notify production and development CI servers
        try
        {
            // The document is saved before this point, so a failed send still leaves the updated
            // credentials stored; the production server is told first, and an IOException there
            // skips the development server and is raised as error 10008.
            Command command = CommandFactory.createUpdateSystemUserCommand(strUser, strPassword, mCiSharedInfo.getDocbaseName());
            
            CISClientManager cisClientMgrProd = mCiSharedInfo.getCISClientMgr("production");
            CISClientManager cisClientMgrDev = mCiSharedInfo.getCISClientMgr("development");
            
            cisClientMgrProd.sendCommand(command);
            cisClientMgrDev.sendCommand(command);
        }
        catch(IOException e)
        {
            throw new CiException(e, 10008);          
        }
    }
    
    /**
     * Type changes are enabled only around the two ALTER TYPE statements, and the finally block
     * turns them off again even when a statement fails.
     */
    private void setAclForCiTypes(IDfSession oSession) throws DfException
    {            
        setTypeUpdateEnable(oSession, true); //  enable type changes
        
        try
        {
            setAclForType(oSession, "dm_category");
            setAclForType(oSession, "dm_taxonomy");
        }
        finally
        {
            setTypeUpdateEnable(oSession, false); //  disable type changes
        }
    }
    
    /**
     * The manager role is created first because the owner role names it both as a sub group and as
     * its group admin; the login user becomes a member of the manager role.
     */
    private void createRoles(IDfSession oSession) throws DfException
    {
        createGroup(oSession, 
                    "ci_taxonomy_manager_role", // group name
                    ROLE_DESCR_TAXANOMY_MANAGER, // group description
                    GROUP_CLASS_ROLE, // group class == role 
                    null, // no groups to setup
                    null, // group admin
                    oSession.getLoginUserName()); // current user
        
        // Makes every taxonomy manager also a category owner by membership.
        String[] oGroups = { "ci_taxonomy_manager_role" }; // list of sub groups
        
        createGroup(oSession, 
                    "ci_category_owner_role", // group name
                    ROLE_DESCR_CATEGORY_OWNER, // group description
                    GROUP_CLASS_ROLE, // group class == role 
                    oGroups, // groups to setup
                    "ci_taxonomy_manager_role", // group admin
                    null); // no user for group
        
    }
    
    /**
     * Creates the group only when no group of that name exists; otherwise it updates the existing
     * one in place.
     */
    private void createGroup(IDfSession oSession, String strName, String strDescr, String strClass,
                 String[] oSubGroupList, String strGroupAdmin, String strGroupUser) throws  DfException
    {
        IDfGroup oGroup = oSession.getGroup(strName);
        if (oGroup == null)
        {
            oGroup = (IDfGroup) oSession.newObject("dm_group");
            oGroup.setGroupName(strName);
        }

        oGroup.setDescription(strDescr);
        oGroup.setGroupClass(strClass);
        // Ownership is reset to the current login user on every run.
        oGroup.setOwnerName(oSession.getLoginUserName());
        
        // The admin is set only when the group object has a group_admin attribute, so groups
        // without it are still saved.
        if (strGroupAdmin != null && oGroup.hasAttr("group_admin"))
            oGroup.setGroupAdmin(strGroupAdmin);

        if (oSubGroupList != null)
        {
            for (int i = 0; i < oSubGroupList.length; i++)
            {
                String strSubGroup = oSubGroupList[i];
    
                // The membership check keeps repeated runs from adding the same sub group twice;
                // the user added below gets no such check.
                if (!oGroup.isGroupInGroup(strSubGroup))
                    oGroup.addGroup(strSubGroup);
            }
        }

        if (strGroupUser != null)
            oGroup.addUser(strGroupUser);

        oGroup.save();
    }
    
    /**
     * Reuses an ACL with this name in any domain, then resets its class, domain, name, description
     * and grants before saving.
     */
    private IDfACL createACLs(IDfSession oSession) throws DfException
    {
        IDfACL oACL = (IDfACL)oSession.getACL(null, "CI Default ACL");
        if (oACL == null)
            oACL = (IDfACL)oSession.newObject("dm_acl");

        // Set ACL properties
        oACL.setACLClass(0);
        // The domain and name here must match what setAclForAllCategories writes in its query.
        oACL.setDomain(ACL_DOMAIN_SYSTEM); // dm_dbo (domain) // NLS-IGNORE

        oACL.setObjectName("CI Default ACL");
        oACL.setDescription(ACL_DESCR_CI_DEFAULT);

        //
        // Setup object permissions
        //
        oACL.grant("ci_taxonomy_manager_role", 7, null);
        oACL.grant("ci_category_owner_role", 6, null);        
        oACL.grant(RIGHTS_DOMAIN_OWNER, 7, null);
        oACL.grant(RIGHTS_DOMAIN_WORLD, 4, null);
        
        IDfGroup oAdminGroup = oSession.getGroup(RIGHTS_DOMAIN_ADMINGROUP);
        if (oAdminGroup != null)
            oACL.grant(RIGHTS_DOMAIN_ADMINGROUP, 7, null);

        // Commit everything
        oACL.save();
        
        return oACL;
    }
    
    /**
     * Builds the DQL by concatenation; the type names come from the string literals in
     * setAclForCiTypes.
     */
    private void setAclForType(IDfSession oSession, String strTypeName) throws DfException
    {
        String strQuery = "ALTER TYPE " + strTypeName + " SET DEFAULT ACL = '" + "CI Default ACL" + "'"; // NLS-IGNORE
        IDfQuery oQuery = new DfQuery();
        oQuery.setDQL(strQuery);
        
        IDfCollection oCollection = null;
        
        try
        {            
            oCollection = oQuery.execute(oSession, 3);
        }
        finally
        {
            // The collection is null if execute threw, so it is closed only when a result was
            // returned.
            if (oCollection != null)
                oCollection.close();
        }
    }

    private void setTypeUpdateEnable(IDfSession oSession, boolean fEnable) throws DfException
    {
        oSession.apiGet(CiService.BASE_TYPE_CHANGE_CMD, CiService.BASE_TYPE_CHANGE_PARAMS + (fEnable ? "T" : "F")); // NLS-IGNORE
    }

    /**
     * Points every dm_category object whose acl_name differs at the default ACL in the dm_dbo
     * domain; a category already naming that ACL is left as is, whatever its domain.
     */
    private void setAclForAllCategories(IDfSession oSession, IDfACL oACL) throws DfException
    {
        oACL = null; //  the ACL is applied by name in the query below
        
        String strQuery = "UPDATE dm_category OBJECTS SET acl_name = '" + "CI Default ACL" + "',"+                      // NLS-IGNORE
                          " SET acl_domain='dm_dbo' WHERE acl_name<>'" + "CI Default ACL" + "'"; // NLS-IGNORE
        IDfQuery oQuery = new DfQuery();
        oQuery.setDQL(strQuery);
        
        IDfCollection oCollection = null;
        
        try
        {            
            oCollection = oQuery.execute(oSession, 3);
        }
        finally
        {
            if (oCollection != null)
                oCollection.close();
        }
    }
    
    /**
     * Drops the shared info and both flags so the next getter rebuilds for the new name; the
     * forced host and port are kept and reapplied by privateInitialize.
     */
    private synchronized void switchDocbase(String strDocbase)
    {
        mstrDocbase = strDocbase;
        mCiSharedInfo = null;
        mfServiceInitialized = false;
        mfReadyToProcess = false;
    }
        
    /**
     * Stores the host and port for future rebuilds and applies them to the current shared info if
     * one exists.
     */
    void forceServerHost(String host, int port)
    {
        this.m_forcedServerHost = host;
        this.m_forcedServerPort = port;
         
        if(mCiSharedInfo != null)
            ((CiSharedInfo)mCiSharedInfo).forceServerHost(
              this.m_forcedServerHost, this.m_forcedServerPort);
    }

    /**
     * Returns null before the first initialization and after any switchDocbase.
     */
    CiSharedInfo getCiSharedInfo()
    {
       return (CiSharedInfo)mCiSharedInfo;
    }

    //-----------------------------------------------------------------------------------------
    // Implementation member variables
    //-----------------------------------------------------------------------------------------
    private String m_forcedServerHost = null;
    /**
     * Read only when a forced host is set; it stays 0 until forceServerHost is called.
     */
    private int m_forcedServerPort;
    private String mstrDocbase = null;
    /**
     * Guarded by this object's monitor in checkConfiguration and switchDocbase.
     */
    private boolean mfServiceInitialized = false;
    private ICiSharedInfo mCiSharedInfo = null;
    /**
     * Read without locking by isReadyToProcess and process, so an event can arrive between the
     * flag checks there and a concurrent switchDocbase.
     */
    private boolean mfReadyToProcess = false;
}
