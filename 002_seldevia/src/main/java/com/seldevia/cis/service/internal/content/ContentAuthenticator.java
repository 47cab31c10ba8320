package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.fc.common.DfException;

import java.io.IOException;

/**
 * Interface type for things that are able to authenticate
 * user name/password credentials.
 */
public interface ContentAuthenticator {

	/**
	 * Returns whether the given password matches the given user name.
	 */
    public boolean authenticate(String userName, String password, String domain)
            throws DfException;

	/**
	 * Returns whether the given password matches the given user name,
	 * authenticating against the local server host.
	 */
    public boolean authenticateLocally(String userName, String password, String domain)
            throws IOException, ConfigurationException;
}
