/*
 * Adapts the DfService contract to ICiService by forwarding every ICiService call to the one
 * ICiManager held in m_module. Until initialize succeeds, m_module is an inline placeholder: most
 * of its operations throw IllegalStateException, isCiCapable and isCiAutoProcessingEnabled return
 * false, and release does nothing. So initialize has to run before calls such as getDocProcessor
 * or enableDocbase. After that, calls reach the module that the client built for the named
 * docbase.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.ICiService;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.ISynchronizer;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfService;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.common.DfException;

/**
 * CiService deprecated support class
 */
@Deprecated
public class CiService extends DfService implements ICiService {

    //---------------------------------------------------
    // DfService support
    //---------------------------------------------------

    public static final String VERSION = "7.0.0.0";
    public static final String COPYRIGHT = "Copyright (c) 1998-2012 EMC Corporation. All Rights Reserved.";
    public static final String FEATURE_LIST = "";


    /**
     * Asks a new DfClient for the ICiManager module of strDocbase, sharing this service's session
     * manager, and casts the result. On DfException the trace is printed and m_module keeps its
     * previous value. If no earlier call succeeded, the placeholder stays in place and later calls
     * such as getDocProcessor still throw IllegalStateException.
     */
    public synchronized void initialize(String strDocbase) {
        try {
            IDfClient client = new DfClient();
            m_module = (ICiManager)client.newModule(strDocbase, ICiManager.class.getName(), getSessionManager());
        } catch (DfException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getVersion() {
        return VERSION;
    }


    @Override
    public String getVendorString() {
        return COPYRIGHT;
    }


    @Override
    public boolean isCompatible(String s) {
        // Needs an exact string match with VERSION, so any other text, including a longer or
        // shorter version string, gives false.
        return VERSION.equals(s);
    }


    @Override
    public boolean supportsFeature(String s) {
        // Answers true for every feature name; FEATURE_LIST is not consulted.
        return true;
    }


    //---------------------------------------------------
    // ICiService
    //---------------------------------------------------

    public IDocProcessor getDocProcessor() throws CiException
    {
        return m_module.getDocProcessor();
    }


    public IConfigurationMgr getConfigurationMgr() throws CiException
    {
        return m_module.getConfigurationMgr();
    }


    public ITaxonomyMgr getTaxonomyMgr() throws CiException
    {
        return m_module.getTaxonomyMgr();
    }


    public ISynchronizer getSynchronizer() throws CiException
    {
        return m_module.getSynchronizer();
    }


    public boolean isCiEnabled() throws CiException
    {
        // Before initialize this throws IllegalStateException, unlike isCiCapable and
        // isCiAutoProcessingEnabled.
        return m_module.isCiEnabled();
    }

    
    public boolean isCiAutoProcessingEnabled() throws CiException
    {
        return m_module.isCiAutoProcessingEnabled();
    }
    

    public boolean isCiCapable() throws CiException
    {
        // Before initialize this returns false instead of throwing, because the placeholder
        // answers isCiCapable directly.
        return m_module.isCiCapable();
    }


    public void enableDocbase(String strCategoryPath,
                              String strRootAdminPath,
                              String strProdHost,
                              String strDevHost) throws CiException
    {
        // The four arguments are passed through unchanged in the same order; the placeholder
        // rejects this call with IllegalStateException.
        m_module.enableDocbase(strCategoryPath, strRootAdminPath, strProdHost, strDevHost);
    }


    @Override
	public void ensureCiDefaultACL() throws CiException 
	{
		m_module.ensureCiDefaultACL();
	}    


    public void updateSystemUserInfo(String strRootAdminPath,
                                     String strUser,
                                     String strPassword) throws CiException
    {
        m_module.updateSystemUserInfo(strRootAdminPath, strUser, strPassword);
    }
    

    public String getVersion(int component) throws CiException
    {
        return m_module.getVersion(component);
    }

    // -------------------------------------------------------------
    // private
    // -------------------------------------------------------------
    /** the module object implementation */
    private ICiManager m_module = new ICiManager() {
        // The placeholder's throwing methods mark calls made before initialize has installed a
        // real module.
        public IDocProcessor getDocProcessor()
                throws CiException {
            throw new IllegalStateException();
        }

        public IConfigurationMgr getConfigurationMgr()
                throws CiException {
            throw new IllegalStateException();
        }

        public ITaxonomyMgr getTaxonomyMgr()
                throws CiException {
            throw new IllegalStateException();
        }

        public ISynchronizer getSynchronizer()
                throws CiException {
            throw new IllegalStateException();
        }

        public boolean isCiEnabled()
                throws CiException {
            throw new IllegalStateException();
        }

        public boolean isCiCapable()
                throws CiException {
            // Returning false lets a caller probe capability before initialization without
            // catching an exception.
            return false;
        }
        
        public boolean isCiAutoProcessingEnabled()
                throws CiException {
            return false;
        }

        public void enableDocbase(String strCategoryPath,
                                  String strRootAdminPath,
                                  String strProdHost,
                                  String strDevHost)
                throws CiException {
            throw new IllegalStateException();
        }

        public void updateSystemUserInfo(String strRootAdminPath,
                                         String strUser,
                                         String strPassword)
                throws CiException {
            throw new IllegalStateException();
        }

		public void ensureCiDefaultACL() throws CiException {
			throw new IllegalStateException();
		}    

        public String getVersion(int component) throws CiException
        {
            throw new IllegalStateException();
        }

		// The placeholder holds nothing, so its release has nothing to free.
		public void release() {}
    };
}
