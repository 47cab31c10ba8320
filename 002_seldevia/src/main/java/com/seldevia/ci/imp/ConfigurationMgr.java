/*
 * Reads the CI configuration from the docbase's ci_config object into plain fields and serves it
 * through getters. Later changes in the docbase are seen only after initConfiguration runs again.
 * Construction stores the docbase name and session manager and loads at once, borrowing a session
 * for the load and returning it afterwards. A missing ci_config object makes loading fail with
 * error 10002. Besides the getters, it converts confidence values between numbers and level names.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.util.DocbaseUtil;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

/**
 * Configuration manager implementation, responsible for reading and storing persistent and default configuration
 * parameters for ContentIntelligence.
 * 
 * The configuration is loaded from the docbase's "ci_config" object; the field initializers hold the defaults.
 * 
 * <p><b>Note:</b> This class does not operate over a caller-supplied session but over a session manager.</p> 
 */
public class ConfigurationMgr implements IConfigurationMgr {


	public ConfigurationMgr(IDfSessionManager oSessionMgr, String strDocbase) throws CiException {
		mstrDocbase = strDocbase;
		mSessionMgr = oSessionMgr;

		// The docbase name and session manager have to be assigned before this call because
		// initConfiguration uses both. Java has already run the field initializers by this point,
		// so they do not overwrite the loaded values.
		initConfiguration();
	}

	/**
	 * Public so a caller can reload; each call borrows a session, reads ci_config through
	 * loadConfiguration and overwrites every configuration field.
	 */
	public void initConfiguration() throws CiException {

		IDfSession oSession = null;
		try {
			oSession = mSessionMgr.getSession(mstrDocbase);

	        // load the configuration from the ci_config object
			loadConfiguration(oSession);
		} catch (DfException e) {
			// Failures to get a session or to read the configuration reach the caller as
			// CiException.
			throw new CiException(e);

		} finally {

			// The null check covers getSession failing, when there is no session to hand back.
			if (oSession != null)
				mSessionMgr.release(oSession);
		}
	}
	

	public boolean isCiEnabled() throws CiException {

		// Returns the value captured at the last load, not a fresh read from the docbase.
		return mfCiEnabled;

	}

	public boolean isCiClientEnabled() throws CiException {

		return mfCiClientEnabled;

	}

	public boolean isAutoProcessingEnabled() throws CiException {

		return mfAutoProcessingEnabled;

	}

	public boolean isManualProcessingEnabled() throws CiException {

		return mfMAnualProcessingEnabled;

	}

	public boolean getAssignAsLink() throws DfException {
		return mfAssignAsLink;
	}


	public boolean getAssignAsAttribute() throws DfException {
		return mfAssignAsAttribute;
	}


	public boolean getManualWorkflow() throws DfException {
		return mfManualWorkflow;
	}


	public boolean getAutoWorkflow() throws DfException {
		return mfAutoWorkflow;
	}


	public boolean getCategoryOwnerSuggest() throws DfException {
		return mfCategoryOwnerSuggest;
	}


	public String getRootCategoryPath() throws CiException {
		return mstrRootCategoryPath;
	}

	public String getRootAdminPath() throws CiException {
		return mstrRootAdminPath;
	}

	public String getClassesAdminPath() throws CiException {
		return mstrClassesAdminPath;
	}

	public String getDocsetsAdminPath() throws CiException {
		return mstrDocsetsAdminPath;
	}

	public String getRunsAdminPath() throws CiException {
		return mstrRunsAdminPath;
	}

	public String getConfigurationAdminPath() throws CiException {
		return mstrConfigurationAdminPath;
	}

	public String getXMLTaxonomiesAdminPath() throws CiException {
		return mstrXMLTaxonomiesAdminPath;
	}
	
	/**
	 * Returns false regardless of the loaded configuration.
	 */
	public boolean canSuggest() {
		return false;
	}

	public String getAutoUser() {
		return mstrAutoUser;
	}

	public String getManualUser() {
		return mstrManualUser;
	}

	public boolean getImpersonateOnAssignment() throws DfException {
		return mfImpersonateOnAssignment;
	}

	public String getSyncMode() {
		return mstrSyncMode;
	}

	public String getCiServerHostDev() {
		return mstrCiServerHostDev;
	}

	public String getCiServerHostProd() {
		return mstrCiServerHostProd;
	}

	public String getCategoryObjectType() {
		return mstrCategoryObjectType;
	}

	public String getTaxonomyObjectType() {
		return mstrTaxonomyObjectType;
	}

	/**
	 * Maps a number to a level by checking thresholds from highest to lowest, and the first match
	 * wins. 80 gives "high", 50 and 17 give "medium", 10 gives "supporting" and -5 gives
	 * "exclude".
	 */
	public String numToStrConfidence(int iNum) {
		String str;

		if (iNum >= 75)
			str = "high";
		else if (iNum >= 20)
			str = "medium";
		else if (iNum >= 15)
			str = "medium";
		else if (iNum >= 15)
			str = "low";
		else if (iNum >= 0)
			str = "supporting";
		else
			str = "exclude";

		return str;
	}
	
	/**
	 * Looks up the name by exact, case-sensitive match. "medium" gives 50, "exclude" gives -100,
	 * and an unknown name such as "High" falls back to 75. A null argument throws
	 * NullPointerException.
	 */
	public int strToNumConfidence(String strNum) {
		int iNum;

		if (strNum.equals("high"))
			iNum = 75;
		else if (strNum.equals("low"))
			iNum = 15;
		else if (strNum.equals("medium"))
			iNum = 50;
		else if (strNum.equals("supporting"))
			iNum = 0;
		else if (strNum.equals("exclude"))
			iNum = -100;
		else
			iNum = 75;

		return iNum;
	}

	/**
	 * Returns docbase name
	 */
	public String getDocbaseName() {
		return mstrDocbase;
	}

	
	/**
	 * The flag is ignored; the same session manager is returned whether or not impersonation is
	 * allowed.
	 */
	public IDfSessionManager getSessionMgr(boolean fCanImpersonate) {
		return mSessionMgr;
	}


	/**
	 * Loads the configuration from the docbase's ci_config object.
	 */
	private void loadConfiguration(IDfSession oSession) throws CiException
	{    
		try {
			// A null result means the docbase has no ci_config object. That case is raised as
			// error 10002 rather than keeping the field defaults.
			ICiConfig oConfig = DocbaseUtil.findConfig(oSession);
			if (oConfig != null) {
				// ci_config exist in the current docbase, initializes the configuration
				// from ci_config
				setFromConfig(oConfig);
			} else {
				// the ci_config object does not exist, throws exception
				throw new CiException(
						10002,
						CiRes.getString("CI.Error.ConfigLoadError"));
			}
		} catch (DfException e) {
			throw new CiException(e);
		}
	}


	/**
	 * Copies all 24 configuration fields from ci_config, so after a successful load none of the
	 * initial values below remain in effect.
	 */
	private void setFromConfig(ICiConfig oConfig) throws DfException  {

		// Each getter on oConfig may throw DfException, which stops the copy partway through;
		// initConfiguration then rethrows it.
		mfCiEnabled = oConfig.getCiEnabled();
		mfCiClientEnabled= oConfig.getCiClientEnabled();
		mfAutoProcessingEnabled = oConfig.getAutoProcEnabled();
		mfMAnualProcessingEnabled = oConfig.getManualProcEnabled();
		mfAssignAsLink = oConfig.getAssignAsLink();
		mfAssignAsAttribute = oConfig.getAssignAsAttribute();
		mfManualWorkflow = oConfig.getManualWorkflow();
		mfAutoWorkflow = oConfig.getAutoWorkflow();
		mstrRootCategoryPath = oConfig.getRootCategoryPath();
		mstrRootAdminPath = oConfig.getRootAdminPath();
		mstrClassesAdminPath = oConfig.getClassesAdminPath();
		mstrDocsetsAdminPath = oConfig.getDocsetsAdminPath();
		mstrRunsAdminPath = oConfig.getRunsAdminPath();
		mstrConfigurationAdminPath = oConfig.getConfigurationAdminPath();
		mstrXMLTaxonomiesAdminPath = oConfig.getXMLTaxonomiesAdminPath();
		mfCategoryOwnerSuggest = oConfig.getCategoryOwnerSuggest();

		mstrSyncMode = oConfig.getSyncMode();
		mfImpersonateOnAssignment = oConfig.getImpersonateOnAssignment();
		mstrCiServerHostProd = oConfig.getCiServerHostProd();
		mstrCiServerHostDev = oConfig.getCiServerHostDev();

		mstrAutoUser = oConfig.getAutoUser();
		mstrManualUser = oConfig.getManualUser();
		mstrCategoryObjectType = oConfig.getCategoryObjectType();
		mstrTaxonomyObjectType = oConfig.getTaxonomyObjectType();  
	}

	// /////////////////////////////////////////////////////////////////////
	// private
	// /////////////////////////////////////////////////////////////////////
	/**
	 * ContentIntelligence configuration data
	 */
	private boolean mfCiEnabled = false;

	private boolean mfCiClientEnabled = false;

	private boolean mfAutoProcessingEnabled = false;

	private boolean mfMAnualProcessingEnabled = false;

	private boolean mfAssignAsLink = false;

	private boolean mfAssignAsAttribute = false;

	private boolean mfManualWorkflow = false;

	private boolean mfAutoWorkflow = false;

	private boolean mfCategoryOwnerSuggest = false;

	private boolean mfImpersonateOnAssignment = false;

	/**
	 * These initial values are replaced by setFromConfig during construction; a constructor that
	 * fails to load never yields an instance.
	 */
	private String mstrRootCategoryPath = "/Categories";

	private String mstrRootAdminPath = "/System/Applications/CI";

	private String mstrClassesAdminPath = null;

	private String mstrDocsetsAdminPath = null;

	private String mstrRunsAdminPath = null;

	private String mstrConfigurationAdminPath = null;

	private String mstrXMLTaxonomiesAdminPath = null;

	private String mstrSyncMode = "auto";

	/**
	 * CiSharedInfo reads both hosts only after loading, so it sees the ci_config values rather
	 * than localhost.
	 */
	private String mstrCiServerHostProd = "localhost";

	private String mstrCiServerHostDev = "localhost";

	private String mstrAutoUser = "cisautpr";

	private String mstrManualUser = "cismanpr";

	private String mstrCategoryObjectType = "dm_category";

	private String mstrTaxonomyObjectType = "dm_taxonomy";

	/**
	 * Session manager used by this configuration object
	 */
	private IDfSessionManager mSessionMgr = null;

	/**
	 * Name of the docbase this configuration object is targeting
	 */
	private String mstrDocbase = null;
}
