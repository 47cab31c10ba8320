/*
 * Builds and holds the per-docbase set of CI collaborators and two CIS client managers, one for
 * the development host and one for production. The constructor creates them in a fixed order. The
 * client managers read their hosts from the configuration already loaded, and the synchronizer,
 * document processor and taxonomy manager receive this partly built object. A fully built instance
 * is registered with ReleasableResourceMonitor, and release unregisters it and releases both
 * client managers.
 */
package com.seldevia.ci.imp;

import com.seldevia.ci.CiException;
import com.seldevia.ci.ICiSharedInfo;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.ci.IDocProcessor;
import com.seldevia.ci.ISynchronizer;
import com.seldevia.ci.ITaxonomyMgr;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.net.URISyntaxException;

/**
 * Implementation of the ICiSharedInfo
 */
public class CiSharedInfo implements ICiSharedInfo {
	
	
    public CiSharedInfo( IDfSessionManager oSessionMgr, String strDocbase) throws CiException
    {
        mstrDocbase = strDocbase;

        // init the config manager
        mConfigurationMgr = new ConfigurationMgr( oSessionMgr, mstrDocbase);

        //init the synchronizer
        mSynchronizer = new Synchronizer(this);
        
        // init the doc processor
        try
        {
            // The session is borrowed only while DocProcessor is constructed and is handed back in
            // the finally block even if that constructor throws; a DfException from either step
            // reaches the caller as CiException.
            IDfSession tempSession
                = oSessionMgr.getSession( strDocbase);
            try
            {
                mDocProcessor 
                    = new DocProcessor( this, tempSession);
            }
            finally
            {
                oSessionMgr.release(tempSession);
            }
        }
        catch (DfException e)
        {
            throw new CiException(e);
        }
        
        // init the taxonomy manager
        mTaxonomyMgr = new TaxonomyMgr(this);
        
        // create the CIS client managers for the development and production hosts
        try
        {
            // Both host strings come from the configuration loaded above and are parsed with 8079
            // passed as the port argument. Both parses happen before either manager is created, so
            // a URISyntaxException from either aborts construction as CiException with no manager
            // created.
            HostPort devHostPort = 
                HostPort.parseHostPort(mConfigurationMgr.getCiServerHostDev(), 8079);
            HostPort prodHostPort = 
                HostPort.parseHostPort(mConfigurationMgr.getCiServerHostProd(), 8079);
            
            mCISClientMgrTest = 
                new CISClientManager(devHostPort.getHost(), devHostPort.getPort());
            mCISClientMgrProduction =
                new CISClientManager(prodHostPort.getHost(), prodHostPort.getPort());
        } catch (URISyntaxException e) {
            throw new CiException(e);
        }
        
        // Registration happens last, so a constructor that throws earlier leaves nothing
        // registered with the monitor.
        ReleasableResourceMonitor.resourceTaken(this); 
    }
    
    
    public CISClientManager getCISClientMgr(String serverType)
    {
        // "test" and "development" select the development manager. Every other value, including a
        // misspelling, selects production, and a null serverType throws NullPointerException.
        if (serverType.equals("test") || serverType.equals("development"))
            return mCISClientMgrTest;
        else
            return mCISClientMgrProduction;
    }


    /**
     * Returns the current DocProcessor
     */
    public IDocProcessor getDocProcessor() {
        return mDocProcessor;
    }


    /**
     * Return the current Configuration Manager
     */
    public IConfigurationMgr getConfigurationMgr() {
        return mConfigurationMgr;
    }


    /**
     * Return the current Taxonomy Manager
     */
    public ITaxonomyMgr getTaxonomyMgr() {
        return mTaxonomyMgr;
    }


    public ISynchronizer getSynchronizer()
    {
        return mSynchronizer;
    }


    public String getDocbaseName() {
        return mstrDocbase;
    }

    
    public void release() 
    {
		// Unregisters this object first, then releases the production manager and then the
		// development manager.
		ReleasableResourceMonitor.resourceReleased(this);		
		mCISClientMgrProduction.release();
		mCISClientMgrTest.release();
    }


	// -------------------------------------------------------------
	// FOR TESTING ONLY!!
	/**
	 * This allows unit tests to overwrite the server address as configured
	 * in the DocBase Configuration object. This should only be used by unit tests
	 */
	void forceServerHostFORTESTSONLY( String host, int port ) {
		// Each old manager is released before its replacement is assigned, and afterwards both
		// fields point at the same host and port.
		mCISClientMgrTest.release();
		mCISClientMgrTest =
			new CISClientManager(host, port);
		mCISClientMgrProduction.release();
		mCISClientMgrProduction =
			new CISClientManager(host, port);
	}

    
    // -------------------------------------------------------------
    // private
    // -------------------------------------------------------------

    private final ISynchronizer mSynchronizer;
    private final IConfigurationMgr mConfigurationMgr;
    private final ITaxonomyMgr mTaxonomyMgr;
    private final IDocProcessor mDocProcessor;
    private final String mstrDocbase;
    
	/**
	 * Not final because forceServerHostFORTESTSONLY replaces both client managers after
	 * construction.
	 */
	private CISClientManager mCISClientMgrTest;
    private CISClientManager mCISClientMgrProduction;
    
}
