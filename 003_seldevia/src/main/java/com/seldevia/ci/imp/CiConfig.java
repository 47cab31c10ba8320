package com.seldevia.ci.imp;

import com.seldevia.ci.ICiConfig;
import com.seldevia.ci.ICiEvent;
import com.seldevia.fc.client.DfSysObject;
import com.seldevia.fc.common.DfException;

import java.util.Arrays;

/**
 * Implementation for CI configuration object.
 */
public class CiConfig extends DfSysObject implements ICiConfig
{
   /**
    * Returns the version of the configuration object.
    */
   public String getVersion()
   {
      return VERSION;
   }

   /**
    * Returns the company name and the copyright string.
    */
   public String getVendorString()
   {
      return COPYRIGHT;
   }

   /**
    * Returns true, if this version is compatible with the requested version.
    */
   public boolean isCompatible(String strVersion)
   {
      // Only an exact match of VERSION counts, so "1.0.0" is not compatible with "1.0". A null
      // version throws NullPointerException.
      if (strVersion.equals(VERSION))
         return true;
      else
         return false;
   }

   /**
    * Returns true, if the product (CI) supports the feature.
    */
   public boolean supportsFeature(String strFeature)
   {
      if (!Arrays.asList(FEATURE_LIST.split(",")).contains(strFeature))
         return false;
      else
         return true;
   }

   /* (non-Javadoc)
    * @see com.seldevia.fc.impl.RepositoryObject#save()
    */
   public void save() throws DfException
   {
      // Read before super.save(), because a saved object no longer reports itself as new; reading
      // it afterwards would always give event 2. The event is sent only when the base save did not
      // throw.
      boolean fIsNew = isNew();

      // Pass the save-call to the base implementation
      super.save();

      // If save was successfull, send a CI event (1 = created, 2 = changed)
      sendEvent(fIsNew ? 1 : 2);
   }

   /* (non-Javadoc)
    * @see com.seldevia.fc.common.AutomationObject#destroy()
    */
   public void destroy() throws DfException
   {
      // Generate CI event (3 = deleted)
      sendEvent(3);

      // Pass the destroy call to the base implementation
      super.destroy();
   }

   /* (non-Javadoc)
    * @see com.seldevia.fc.impl.RepositoryObject#init()
    */
   protected void init() throws DfException
   {
      // The base init runs first so that isNew() and the setters below work on an initialised
      // object. Objects loaded from the repository return before the defaults and keep their
      // stored values.
      super.init();

      // Set default values, if a new instance of DmCiConfig
      // has been created
      if (!isNew())
         return;

      // Set default/initial values
      setObjectName("CI Configuration");
      // Only these attributes get defaults here; the boolean switches are not set by init.
      setManualUser("cismanpr");
      setAutoUser("cisautpr");
      setRootCategoryPath("/Categories");
      setRootAdminPath("/System/Applications/CI");
      setSyncMode("auto");
      setCategoryObjectType("dm_category");
      setTaxonomyObjectType("dm_taxonomy");
      // Both hosts default to the local machine, so getHostName maps "production" and
      // "development" to localhost until they are changed.
      setCiServerHostDev("localhost");
      setCiServerHostProd("localhost");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCiEnabled()
    */
   public boolean getCiEnabled() throws DfException
   {
      // Each accessor reads or writes one named attribute. A setter changes the object in memory
      // only; the value is stored on the next save().
      return getBoolean("ci_enabled");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCiEnabled(boolean)
    */
   public void setCiEnabled(boolean fEnable) throws DfException
   {
      setBoolean("ci_enabled", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCiClientEnabled()
    */
   public boolean getCiClientEnabled() throws DfException
   {
      return getBoolean("ci_client_enabled");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCiClientEnabled(boolean)
    */
   public void setCiClientEnabled(boolean fEnable) throws DfException
   {
      setBoolean("ci_client_enabled", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getAutoProcEnabled()
    */
   public boolean getAutoProcEnabled() throws DfException
   {
      return getBoolean("auto_proc_enabled");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setAutoProcEnabled(boolean)
    */
   public void setAutoProcEnabled(boolean fEnable) throws DfException
   {
      setBoolean("auto_proc_enabled", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getManualProcEnabled()
    */
   public boolean getManualProcEnabled() throws DfException
   {
      return getBoolean("manual_proc_enabled");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setManualProcEnabled(boolean)
    */
   public void setManualProcEnabled(boolean fEnable) throws DfException
   {
      setBoolean("manual_proc_enabled", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getAssignAsLink()
    */
   public boolean getAssignAsLink() throws DfException
   {
      return getBoolean("assign_as_link");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setAssignAsLink(boolean)
    */
   public void setAssignAsLink(boolean fEnable) throws DfException
   {
      setBoolean("assign_as_link", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getAssignAsAttribute()
    */
   public boolean getAssignAsAttribute() throws DfException
   {
      return getBoolean("assign_as_attribute");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setAssignAsAttribute(boolean)
    */
   public void setAssignAsAttribute(boolean fEnable) throws DfException
   {
      setBoolean("assign_as_attribute", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getManualWorkflow()
    */
   public boolean getManualWorkflow() throws DfException
   {
      return getBoolean("manual_workflow");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setManualWorkflow(boolean)
    */
   public void setManualWorkflow(boolean fEnable) throws DfException
   {
      setBoolean("manual_workflow", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getAutoWorkflow()
    */
   public boolean getAutoWorkflow() throws DfException
   {
      return getBoolean("auto_workflow");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setAutoWorkflow(boolean)
    */
   public void setAutoWorkflow(boolean fEnable) throws DfException
   {
      setBoolean("auto_workflow", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCategoryOwnerSuggest()
    */
   public boolean getCategoryOwnerSuggest() throws DfException
   {
      return getBoolean("cat_owner_suggest");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCategoryOwnerSuggest(boolean)
    */
   public void setCategoryOwnerSuggest(boolean fEnable) throws DfException
   {
      setBoolean("cat_owner_suggest", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getRootCategoryPath()
    */
   public String getRootCategoryPath() throws DfException
   {
      return getString("root_category_path");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setRootCategoryPath(java.lang.String)
    */
   public void setRootCategoryPath(String strValue) throws DfException
   {
      setString("root_category_path", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getRootAdminPath()
    */
   public String getRootAdminPath() throws DfException
   {
      return getString("root_admin_path");
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiConfig#getClassesAdminPath()
    */
   public String getClassesAdminPath() throws DfException
   {
      // The stored root is used as is, so it should not end in '/'. With the default root this
      // gives "/System/Applications/CI/Classes". 512 is only the initial buffer capacity.
      StringBuffer oStr = new StringBuffer(512);
      oStr.append(this.getRootAdminPath());
      oStr.append('/');
      oStr.append("Classes");
      return oStr.toString();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiConfig#getDocsetsAdminPath()
    */
   public String getDocsetsAdminPath() throws DfException
   {
      // With the default root this gives "/System/Applications/CI/DocumentSets".
      StringBuffer oStr = new StringBuffer(512);
      oStr.append(this.getRootAdminPath());
      oStr.append('/');
      oStr.append("DocumentSets");
      return oStr.toString();
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getRunsAdminPath()
    */
   public String getRunsAdminPath() throws DfException
   {
	   // With the default root this gives "/System/Applications/CI/Runs".
	   StringBuffer oStr = new StringBuffer(512);
	   oStr.append(getRootAdminPath());
	   oStr.append('/');
	   oStr.append("Runs");
	   return oStr.toString();   
   }   
   
   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiConfig#getConfigurationAdminPath()
    */
   public String getConfigurationAdminPath() throws DfException
   {
      // With the default root this gives "/System/Applications/CI/Configuration".
      StringBuffer oStr = new StringBuffer(512);
      oStr.append(this.getRootAdminPath());
      oStr.append('/');
      oStr.append("Configuration");
      return oStr.toString();
   }

   /*
    * (non-Javadoc)
    * 
    * @see com.seldevia.ci.ICiConfig#getXMLTaxonomiesAdminPath()
    */
   public String getXMLTaxonomiesAdminPath() throws DfException
   {
      // With the default root this gives "/System/Applications/CI/XMLTaxonomies".
      StringBuffer oStr = new StringBuffer(512);
      oStr.append(this.getRootAdminPath());
      oStr.append('/');
      oStr.append("XMLTaxonomies");
      return oStr.toString();
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setRootAdminPath(java.lang.String)
    */
   public void setRootAdminPath(String strValue) throws DfException
   {
      setString("root_admin_path", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getAutoUser()
    */
   public String getAutoUser() throws DfException
   {
      return getString("auto_user");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setAutoUser(java.lang.String)
    */
   public void setAutoUser(String strValue) throws DfException
   {
      setString("auto_user", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getManualUser()
    */
   public String getManualUser() throws DfException
   {
      return getString("manual_user");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setManualUser(java.lang.String)
    */
   public void setManualUser(String strValue) throws DfException
   {
      setString("manual_user", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getImpersonateOnAssignment()
    */
   public boolean getImpersonateOnAssignment() throws DfException
   {
      return getBoolean("impersonate_assign");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setImpersonateOnAssignment(boolean)
    */
   public void setImpersonateOnAssignment(boolean fEnable) throws DfException
   {
      setBoolean("impersonate_assign", fEnable);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getSyncMode()
    */
   public String getSyncMode() throws DfException
   {
      return getString("sync_mode");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setSyncMode(java.lang.String)
    */
   public void setSyncMode(String strValue) throws DfException
   {
      setString("sync_mode", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCiServerHostDev()
    */
   public String getCiServerHostDev() throws DfException
   {
      return getString("ci_server_host_dev");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCiServerHostDev(java.lang.String)
    */
   public void setCiServerHostDev(String strValue) throws DfException
   {
      setString("ci_server_host_dev", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCiServerHostProd()
    */
   public String getCiServerHostProd() throws DfException
   {
      return getString("ci_server_host_prod");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCiServerHostProd(java.lang.String)
    */
   public void setCiServerHostProd(String strValue) throws DfException
   {
      setString("ci_server_host_prod", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getCategoryObjectType()
    */
   public String getCategoryObjectType() throws DfException
   {
      return getString("category_object_type");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setCategoryObjectType(java.lang.String)
    */
   public void setCategoryObjectType(String strValue) throws DfException
   {
      setString("category_object_type", strValue);
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#getTaxonomyObjectType()
    */
   public String getTaxonomyObjectType() throws DfException
   {
      return getString("taxonomy_object_type");
   }

   /* (non-Javadoc)
    * @see com.seldevia.ci.ICiConfig#setTaxonomyObjectType(java.lang.String)
    */
   public void setTaxonomyObjectType(String strValue) throws DfException
   {
      setString("taxonomy_object_type", strValue);
   }

   /**
    * Returns the host-name (RMI target) of the CI server to be
    * used for the differnt synchronisation modes.
    * 
    * @param strSyncMode The synchronisation mode
    */
   public String getHostName(String strSyncMode) throws DfException
   {
      // A null mode maps to localhost. Otherwise only the part before the first colon selects the
      // host, and any port part is ignored here.
      if (strSyncMode == null)
         return "localhost";

      // Extract the hostname part, if a port-number has been specified
      int iDelimPos = strSyncMode.indexOf(":");
      String strHostName;

      // "production:2000" gives the stored production host and "development" the stored
      // development host. "localhost" or an empty mode gives localhost. Any other name is returned
      // as the host itself, so "srv1:1234" gives "srv1".
      if (iDelimPos == -1)
         strHostName = strSyncMode;
      else
         strHostName = strSyncMode.substring(0, iDelimPos);

      // Return the resulting RMI addresses for the different synch-modes
      if (strSyncMode.length() == 0 || strHostName.equalsIgnoreCase("localhost"))
         return "localhost";
      else if (strHostName.equalsIgnoreCase("production"))
         return getCiServerHostProd();
      else if (strHostName.equalsIgnoreCase("development"))
         return getCiServerHostDev();
      else
         return strHostName;
   }

   /**
    * Returns the port-number to be used for the
    * RMI target of the CI server.
    * @param strSyncMode The synchronisation mode, optionally followed by ":port"
    * @return The port number, 1099 if none or an invalid one was given
    */
   public int getPort(String strSyncMode)
   {
      // This mirrors getHostName: the text after the first colon is the port, so "production:2000"
      // gives 2000. A null mode, no colon, or text that is not an integer ("srv:", "srv:abc",
      // "srv:1:2") gives 1099, the standard RMI registry port.
      if (strSyncMode == null)
         return 1099;

      // Extract the port part, if a port-number has been specified
      int iDelimPos = strSyncMode.indexOf(":");
      int iPort;

      if (iDelimPos == -1)
         iPort = 1099;
      else
      {
         String strPort = strSyncMode.substring(iDelimPos + 1);

         try
         {
            // Any integer is returned as parsed, including negative ones.
            iPort = Integer.parseInt(strPort);
         }
         catch (NumberFormatException nfe)
         {
            iPort = 1099;
         }
      }

      // Return the resulting RMI port number
      return iPort;
   }

   /**
    * Package-private method to send a config event to the CI server.
    */
   void sendEvent(int iEventType) throws DfException
   {
      // The object type must be "dm_ci_config", because fireEvent drops events of any other type.
      // Each parameter is stored as a one-element list. The object id, name and session must still
      // be readable, which is why destroy() calls this before the base destroy.
      CiEventCoordinator oEventCoord = CiEventCoordinator.access();
      ICiEvent oEvent = oEventCoord.newEvent(iEventType, "dm_ci_config");

      oEvent.addParameter("r_object_id", this.getObjectId().toString());
      oEvent.addParameter("object_name", this.getObjectName());
      oEvent.addParameter("docbase_name", this.getSession().getDocbaseName());
      oEventCoord.fireEvent(oEvent);
   }

   /**
    * Constructor for class <code>CiConfig</code>.
    */
   public CiConfig() throws DfException
   {
   }

   /** Implementation version. */
   public static final String VERSION = "1.0";
   /** Implementation vendor. */
   public static final String COPYRIGHT = "Copyright (c) 1998-2007 Sample Vendor Inc. All Rights Reserved.";
   /** Features supported by this version of the implementation. */
   public static final String FEATURE_LIST = "bulk_load,subclassing";
}
