package com.seldevia.ci;

import com.seldevia.ci.imp.communication.CISClientManager;

/**
 * Represents shared information interface object between CI services. 
 * This object must be released using release method call to safely destroy this
 * object along with its client objects. 
 */
public interface ICiSharedInfo
{
	/**
	 * Gets CIS Client Manager object
	 * @param strCaller Caller name.
	 * @return CIS Client Manager object associated with specified caller.
	 */
	public CISClientManager getCISClientMgr(String strCaller);
	
	/**
	 * Gets DocProcessor object 
	 * @return DocProcessor object used in CI.
	 */
	public IDocProcessor getDocProcessor();
	
	/**
	 * Gets ConfigurationMgr object
	 * @return ConfigurationMgr object used in CI.
	 */
	public IConfigurationMgr getConfigurationMgr();

	/**
	 * Gets TaxonomyMgr object
	 * @return TaxonomyMgr object used in CI. 
	 */
	public ITaxonomyMgr getTaxonomyMgr();

	/**
	 * Gets Synchronizer object
	 * @return Synchronizer object used in CI. 
	 */
	public ISynchronizer getSynchronizer();
	
	/**
	 * Gets Docbase name
	 * @return Name of the docbase used in CI. 
	 */
	public String getDocbaseName();

	/**
	 * Releases this object and its client objects.
	 */
	public void release();
}
