package com.seldevia.cis.service.server;

import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * Factory for CIS servers.
 */
public class CISServerFactory
{
	/**
	 * Creates a server for the specific implementation of content factory.
	 * @param p_contentFactory content factory
	 * @param p_props configuration parameters
	 * @param p_listener server listener
	 */
	public static CISServer create(APIContentFactory p_contentFactory,
	                               CISProperties p_props,
	                               ServerListener p_listener) throws ConfigurationException
	{
		// The factory must also be a ContentFactory, as the ones from ContentFactoryBuilder are;
		// any other APIContentFactory fails with ClassCastException.
		return new CISServerImpl((ContentFactory) p_contentFactory, p_props, p_listener);
	}
}
