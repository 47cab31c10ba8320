package com.seldevia.cis.service.server;

/**
 * ServerListener object that does nothing.
 */
public class NullServerListener implements ServerListener
{
	/**
	 * Both callbacks do nothing; usable wherever a listener is required but no reaction is wanted.
	 */
	@Override
	public void serverStopping()
	{
		//Nothing
	}

	@Override
	public void serverStopped()
	{
		//Nothing
	}
}
