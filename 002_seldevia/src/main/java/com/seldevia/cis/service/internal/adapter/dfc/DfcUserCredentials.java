package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class manages access to user credentials required to access a repository.
 */
public class DfcUserCredentials
{
	/**
	 * The credentials file is named prefix + repository + suffix; for example, repository
	 * "docbase1" gives "user_docbase1.properties".
	 */
	private final static String USER_PROPERTIES_PREFIX = "user_";
	private final static String USER_PROPERTIES_SUFFIX = ".properties";

	private final String m_login;

	private final String m_password;

	private final String m_repositoryName;
 
	/**
	 * Reads the user credentials for a repository. 
	 * @param repositoryName The name of the repository.
	 * @param cisProperties The CIS properties for the server to get the path to the credentials.
	 * @throws ConfigurationException Thrown if the username and/or password cannot be found.
	 * @throws IOException 
	 */
	public DfcUserCredentials(String repositoryName, CISProperties cisProperties) 
	throws ConfigurationException, IOException 
	{
		// A null prefix means the configured credentials directory is used as it stands.
		this(null, repositoryName, cisProperties);
	}

	/**
	 * Reads the user credentials for a repository. 
	 * @param directoryPrefix An extra string to put before the normal directory path, used for testing.
	 * @param repositoryName The name of the repository.
	 * @param cisProperties The CIS properties for the server to get the path to the credentials.
	 * @throws ConfigurationException Thrown if the username and/or password cannot be found.
	 * @throws IOException 
	 */
	public DfcUserCredentials(String directoryPrefix, String repositoryName, CISProperties cisProperties) 
	throws ConfigurationException, IOException 
	{
		// Load the properties and check if all entries are available.
		final File properties= getUserCredentialFile(directoryPrefix, repositoryName, cisProperties);
		// Checked before opening so that a missing path or a directory gives a
		// ConfigurationException with both paths instead of an I/O error.
		if (!properties.isFile())
			throw new ConfigurationException("No (normal) file found for repository credentials at " + properties + " (absolute path: " + properties.getAbsolutePath() + ")");
		
		// File layout is three lines in this order: login, encrypted password, repository name.
		// Each value is trimmed and any further lines are ignored.
		final BufferedReader in = new BufferedReader(new FileReader(properties));
		String cryptedPassword;
		try
		{
			// Get the login.
			String login = in.readLine(); 
			if (login == null)
				throw new ConfigurationException("Missing login in repository credentials file " + properties + " (absolute path: " + properties.getAbsolutePath() + ")");
			m_login = login.trim();
			
			// Get the encrypted password and remove leading or trailing spaces if any.
			cryptedPassword = in.readLine(); 
			if (cryptedPassword == null)
				throw new ConfigurationException("Missing password in repository credentials file " + properties + " (absolute path: " + properties.getAbsolutePath() + ")");
			cryptedPassword = cryptedPassword.trim();
		
			// Get the repository name and remove leading or trailing spaces if any.
			repositoryName = in.readLine(); 
			if (repositoryName == null)
				throw new ConfigurationException("Missing repository name in repository credentials file " + properties + " (absolute path: " + properties.getAbsolutePath() + ")");
			// The stored repository name comes from the third line of the file, not from the
			// argument used to locate the file.
			m_repositoryName = repositoryName.trim();
		} finally
		{
			// Closed on every path, including when a missing line throws above.
			in.close();
		}

		// Decrypt the password.
		try
		{
			// Decryption runs only after the file is closed. An IllegalArgumentException from the
			// encrypter becomes a ConfigurationException.
			m_password = new DfcEncrypter().decrypt(cryptedPassword);
		} catch (final IllegalArgumentException iae)
		{
			// Password cannot be decrypted.
			final String errorMsg = "Password cannot be decrypted " +
					"for repository " + m_repositoryName;
			Logger.logError(this, errorMsg, iae);
			throw new ConfigurationException(errorMsg, iae);
		}
	}
	
	/**
	 * Sets the user credentials available in the credentials directory
	 * used to authenticate and log onto the specified repository.
	 * A password is encoded into the credentials file.
	 * If the credentials file already exists, it will be replaced with
	 * new content. The creation and deletion on the credentials file,
	 * done through this method, is to be performed by an administrator
	 * with its privileges.
	 *
	 * @param login the login of the user used to log onto the repository
	 * @param password the password of the user used to authenticate
	 * @param repositoryName the name of the repository to authenticate on
	 * @param cisProperties the CI service server properties instance
	 * @throws ConfigurationException If a configuration error occurs or the password cannot be encrypted.
	 * @throws IOException If the credentials file cannot be written
	 */
	public static void setCredentials(String login, String password,
			String repositoryName, final CISProperties cisProperties)
			throws ConfigurationException, IOException
	{
		// Writes the same file the constructor reads, so the order of the lines written below must
		// match the order read there.
		final File properties = getUserCredentialFile(null, repositoryName, cisProperties);

		// Encrypt the password
		try
		{
			// Only the encrypted form is written to the file.
			password = new DfcEncrypter().encrypt(password);
		}
		catch (final IllegalArgumentException iae)
		{
			// Password cannot be encrypted.
			final String errorMsg = "Password cannot be encrypted for repository " + repositoryName;
			Logger.logError(DfcUserCredentials.class, errorMsg, iae);
			throw new ConfigurationException(errorMsg, iae);
		}
		
		// Create a buffer backed  writer that overwrites the credentials file
		// if the file already exists
		final PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				properties)));
		try
		{
			// Write the login, the password and the repository entries into the
			// credentials file
			out.println(login);
			// Values are written untrimmed; the reader trims each line when loading.
			out.println(password);
			out.println(repositoryName);
		}
		finally
		{
			// Ensure that the resources are released 
			out.close();
		}
		if (out.checkError())
			throw new IOException("Credentials file could not be written: " + properties);
	}
	/**
	 * @return Returns the login.
	 */
	public String getLogin()
	{
		return m_login;
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword()
	{
		return m_password;
	}
	
	/**
	 * Gets the name of the repository to which the credentials are valid.
	 * @return The name of the repository.
	 */
	public String getRepositoryName() 
	{
		return m_repositoryName;
	}

	
	/**
	 * Returns the <code>File</code> object associated with the specified credential
	 * file.
	 *
	 * @param directoryPrefix An extra string to put before the normal directory path, used for testing.
	 * @param repositoryName the repository name being part of the credential
	 * file
	 * @param cisProperties the CI service server properties
	 *
	 * @return the credential file
	 */
	private static final File getUserCredentialFile(String directoryPrefix, String repositoryName,
			final CISProperties cisProperties)
	{
		// Get the name and reference to the credential file
		File directoryName = ServerProperty.CREDENTIALS_DIR
				.getFileValue(cisProperties);

		// If argument is a relative name, construct a valid file path 
		if (!directoryName.isDirectory())
			if (directoryPrefix != null) {
				// The prefix is applied only when the configured path is not an existing
				// directory. An existing directory is used unchanged even if a prefix is given.
				directoryName = new File(directoryPrefix, directoryName.getPath());
			}
		
		// The repository name is inserted as it is, with no trimming or escaping.
		return new File(directoryName, USER_PROPERTIES_PREFIX + repositoryName
				+ USER_PROPERTIES_SUFFIX);
	}
}
