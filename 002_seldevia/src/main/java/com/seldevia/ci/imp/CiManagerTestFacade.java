package com.seldevia.ci.imp;

/**
 * Allows access to the CiManager for Test purposes
 */
public class CiManagerTestFacade
{
	private final CiManager m_ciManager;
	
	public CiManagerTestFacade( CiManager ciManager )
	{
		m_ciManager = ciManager;
	}
	
	/**
	 * Forwards to CiManager's test-only host override.
	 */
	public void forceServerHost( String host , int iPort )
	{
		m_ciManager.forceServerHostFORTESTSONLY( host , iPort );
	}
}
