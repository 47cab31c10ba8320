package com.seldevia.cis.service.server;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.IOException;

/**
 * Local CIS server.
 */
public interface CISServer
{
	/**
	 * Starts the CIS server.
	 */
	void start() throws ConfigurationException, IOException, ContentException;
	
	/**
	 * Stops the CIS server.
	 */
	void stop();
	
	/**
	 * Returns the current status of the CIS server.
	 * @return local status
	 */
	CISServerStatus status();
}
