package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.ICiManager;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.com.DfClientX;
import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfIdentityException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLoginInfo;
import com.seldevia.fc.common.IDfLoginInfo;

import java.io.IOException;

/**
 * Set of DFC connection information:
 *  - docbase name<br>
 *  - user login <br>
 *  - user password <br>
 *  - DFC local client.
 */
public class UtilDfcConnection
{
	/**
	 * Docbase session manager.
	 */
	private final IDfSessionManager	m_sessionManager;

	/**
	 * Docbase local client.
	 */
	private final IDfClient			m_client	= (new DfClientX()).getLocalClient();

	/**
	 * Docbase name.
	 */
	private final String			m_docbaseName;

	/**
	 * CI manager module, created on first use.
	 */
	private ICiManager				m_ciManager;

	/**
	 * Constructs connection parameters used to connect to a docbase.
	 *
	 * @param properties
	 *          set of property to extract docbase name, user login and password. Use
	 *          of {@link ServerProperty class}.
	 *
	 * @throws DfException
	 *           if DFC issue occurs when creating the session manager or setting the identity.
	 * @throws ConfigurationException
	 *           if the properties are improperly defined.
	 * @throws IOException
	 *           if the user credentials can't be read.
	 */
	public UtilDfcConnection(CISProperties properties) throws DfException, ConfigurationException, IOException
	{
		// The client is already set here because field initializers run before the constructor
		// body. The session manager is created before the properties are validated, so a DFC
		// failure surfaces ahead of a configuration error.
		m_sessionManager = m_client.newSessionManager();
		// Validation must come before reading DOCBASE and the credentials below.
		ServerProperty.validate(properties);

		m_docbaseName = ServerProperty.DOCBASE.getValue(properties);
		DfcUserCredentials userCredentials = new DfcUserCredentials(m_docbaseName, properties);
		IDfLoginInfo loginInfo = new DfLoginInfo();
		loginInfo.setUser(userCredentials.getLogin());
		loginInfo.setPassword(userCredentials.getPassword());

		// The identity is registered under the docbase name. getSession asks for that same name,
		// so it gets a session with these credentials.
		m_sessionManager.setIdentity(m_docbaseName, loginInfo);
	}

	/**
	 * Returns session manager.
	 *
	 * @return session manager object
	 */
	public IDfSessionManager getSessionManager()
	{
		return m_sessionManager;
	}

	/**
	 * Returns DFC client.
	 *
	 * @return DFC client object
	 */
	public IDfClient getClient()
	{
		return m_client;
	}

	/**
	 * Returns docbase name.
	 *
	 * @return docbase name
	 */
	public String getDocbaseName()
	{
		return m_docbaseName;
	}

	/**
	 * Returns the DFC session using the constructed connection parameters.
	 *
	 * @return a DFC session
	 *
	 * @throws DfServiceException
	 * @throws DfIdentityException
	 * @throws DfAuthenticationException
	 */
	public IDfSession getSession() throws DfServiceException, DfIdentityException, DfAuthenticationException
	{
		return m_sessionManager.getSession(m_docbaseName);
	}

	/**
	 * Returns the CI manager module, creating it on first call.
	 */
	public ICiManager getCiManager() throws DfServiceException
	{
		// The module is built on the first call and reused afterwards. It shares the session
		// manager that backs getSession.
		if (m_ciManager == null)
		{
			m_ciManager = (ICiManager) m_client.newModule(m_docbaseName, ICiManager.class.getName(), m_sessionManager);
		}
		return m_ciManager;
	}

	/**
	 * Returns DFC session to session manager.
	 *
	 * @param session
	 *          session to return.
	 */
	public void releaseSession(IDfSession session)
	{
		// A null session is ignored.
		if (m_sessionManager != null && session != null)
		{
			m_sessionManager.release(session);
		}
	}

	public void release()
	{
		// Only the CI manager is released here. Sessions taken from getSession are handed back one
		// at a time through releaseSession.
		if (m_ciManager != null)
		{
			m_ciManager.release();
		}
	}
}
