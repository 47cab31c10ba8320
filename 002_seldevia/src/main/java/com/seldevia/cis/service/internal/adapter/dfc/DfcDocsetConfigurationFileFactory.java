/*
 * Finds named configuration objects in the repository under the configured root admin path and
 * opens them. Each path is built as root + "/" + folder + "/" + name, and ".xml" is added when the
 * name lacks it. Docset configurations and metadata extraction rules are returned as content
 * streams, while a taxonomy is returned as its object id. A missing object is logged and yields
 * null instead of an error, and a DfException is wrapped in a ContentException.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.ci.IConfigurationMgr;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.io.InputStream;

/**
 * Handles the business of getting the files that contain
 * metadata extraction and docset configuration information, given
 * their names and a session.
 */
class DfcDocsetConfigurationFileFactory
{

	/**
	 * The suffix check is case-sensitive, so a name such as "Rules.XML" becomes "Rules.XML.xml".
	 */
	static final String CONFIG_FILE_EXTENSION = ".xml";
	/**
	 * Resolves to <root>/DocsetConfiguration/default.xml through getDocsetConfigurationPath.
	 */
	private static final String DEFAULT_FILE = "default";
	/**
	 * Queried on every path build, so a changed root admin path takes effect on the next lookup.
	 */
	private final IConfigurationMgr m_config;


	DfcDocsetConfigurationFileFactory(IConfigurationMgr config)
	{
		m_config = config;
	}

	InputStream getDefaultDocsetConfig(ContentSession session)
			throws ContentException
	{
		return getDocsetConfig(DEFAULT_FILE, session);
	}

	InputStream getDocsetConfig(DocSetExecution docset, ContentSession session)
			throws ContentException
	{
		final String name = docset.getName();
		return getDocsetConfig(name, session);
	}

	/**
	 * Returns null when no object exists at the path, so callers must treat a null stream as "no
	 * configuration".
	 */
	private InputStream getDocsetConfig(String name, ContentSession session)
			throws ContentException
	{
		final String path = getDocsetConfigurationPath(name);
		try
		{
			final IDfSession idfSess = DfcContentSession.extractIDfSession(session);
			final IDfSysObject sysObj = (IDfSysObject) idfSess.getObjectByPath(path);
			// A missing docset configuration is optional and logged at info level, while missing
			// rules and taxonomies below log a warning.
			if (null == sysObj)
			{
				if (Logger.isInfoEnabled(this))
					Logger
							.logInfo(this, "Configuration file " + path
									+ " does not exist in repository "
									+ idfSess.getDocbaseName() + ", ignoring.");
				return null;
			}
			return sysObj.getContent();
		}
		catch (DfException e)
		{
			throw new ContentException(
					"Server error occured when trying to access to config: " + path
							+ " in repository", e);
		}
	}

	InputStream getMetadataExtractionConfig(String name, ContentSession session)
			throws ContentException
	{
		final String path = getMetadataRulePath(name);
		try
		{
			final IDfSession idfSession = DfcContentSession
					.extractIDfSession(session);
			final IDfSysObject object = (IDfSysObject) idfSession
					.getObjectByPath(path);
			if (object == null)
			{
				if (Logger.isWarnEnabled(this))
					Logger.logWarn(this,
							"Metadata extraction rule " + path
									+ " does not exist in repository "
									+ idfSession.getDocbaseName());
				return null;
			}
			return object.getContent();
		}
		catch (DfException e)
		{
			throw new ContentException(e);
		}
	}

	/**
	 * Only the object id is returned, wrapped in a DfcContentId, and no content is opened; null
	 * means the taxonomy object does not exist.
	 */
	ContentId getTaxonomyId(String name, ContentSession session)
			throws ContentException
	{
		final String path = getTaxonomyPath(name);
		try
		{
			final IDfSession idfSession = DfcContentSession
					.extractIDfSession(session);
			final IDfSysObject object = (IDfSysObject) idfSession
					.getObjectByPath(path);
			if (object == null)
			{
				if (Logger.isWarnEnabled(this))
					Logger.logWarn(this, "Taxonomy " + path
							+ " does not exist in repository "
							+ idfSession.getDocbaseName());
				return null;
			}
			final IDfId id = object.getObjectId();
			return new DfcContentId(id);
		}
		catch (DfException e)
		{
			throw new ContentException(e);
		}
	}

	/** Appends the file name to the path */
	private String getDocsetConfigurationPath(String name) throws ContentException
	{
		final String directory = getAdminPath("DocsetConfiguration");
		return getConfigFilePath(directory, name);
	}

	/** Returns the taxonomy snapshot folder path */
	String getTaxonomySnapshotPath() throws ContentException
	{
		// Unlike the other path helpers, no file name or extension is appended; the folder path
		// itself is returned.
		return getAdminPath("TaxonomySnapshots");
	}

	/** Appends the file name to the path */
	private String getMetadataRulePath(String name) throws ContentException
	{
		final String directory = getAdminPath("MetadataExtractionRules");
		return getConfigFilePath(directory, name);
	}

	/** Appends the file name to the path */
	private String getTaxonomyPath(String name) throws ContentException
	{
		final String directory = getAdminPath("XMLTaxonomies");
		return getConfigFilePath(directory, name);
	}

	private String getAdminPath(String folder) throws ContentException
	{
		try
		{
			// A CiException from the configuration manager is rethrown as a ContentException, so
			// callers see one exception type.
			final String rootPath = m_config.getRootAdminPath();
			return rootPath + '/' + folder;
		}
		catch (CiException e)
		{
			throw new ContentException(e);
		}
	}

	/** Checks for .xml suffix, adds it if missing. */
	private String getConfigFilePath(String directory, String name)
	{
		// For example, directory "/R/XMLTaxonomies" and name "tx" give "/R/XMLTaxonomies/tx.xml",
		// while name "tx.xml" gives "/R/XMLTaxonomies/tx.xml" with no second suffix.
		final StringBuilder builder = new StringBuilder();
		builder.append(directory).append('/').append(name);
		if (!name.endsWith(CONFIG_FILE_EXTENSION))
			builder.append(CONFIG_FILE_EXTENSION);
		return builder.toString();
	}
}
