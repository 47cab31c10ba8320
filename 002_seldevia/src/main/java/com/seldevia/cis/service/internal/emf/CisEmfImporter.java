package com.seldevia.cis.service.internal.emf;

import com.seldevia.cis.service.internal.adapter.dfc.UtilDfcConnection;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.File;
import java.io.IOException;

/**
 * Wraps EmfImporter and builds its repository connection from a new CISProperties, so callers only
 * supply the target folder path.
 */
public class CisEmfImporter
{
	/**
	 * Parses EMF and imports them in CIS system.
	 * @param folderPath Path of folder where EMF objects will be stored.
	 * @throws DfException When exception occurs from DFC
	 * @throws IOException When exception occurs parsing file system
	 * @throws ConfigurationException When exception occurs creating CISProperties object
	 */
	public CisEmfImporter(String folderPath) throws DfException, IOException, ConfigurationException
	{
		CISProperties cisProperties = new CISProperties();
		UtilDfcConnection dfcConnection = new UtilDfcConnection(cisProperties);
		// The connection is released even when the EmfImporter constructor throws. The importer
		// keeps the session manager taken from this connection and asks it for sessions in every
		// later call, after this release.
		try
		{
			m_importer = new EmfImporter(dfcConnection.getSessionManager(), dfcConnection.getDocbaseName(), folderPath);
		}
		finally
		{
			dfcConnection.release();
		}
	}

	/**
	 * Deletes all stored EMF objects.
	 * Once deleted, it'll be required to reimport EMF
	 * @param deleteAllObjects If true, it'll delete objects in all repository folders too.
	 * If false, it'll delete only imported objects which are now located at "m_folderPath".
	 * @throws DfException when deleting EMF objects fails
	 */
	public void deleteMessageArchiveObjects(boolean deleteAllObjects) throws DfException
	{
		m_importer.deleteMessageArchiveObjects(deleteAllObjects);
	}

	/**
	 * Deletes a stored EMF object.<br>
         * Once deleted, it'll be required to reimport EMF
	 * @param messageId id of the message archive object to delete
	 * @throws DfException when deleting EMF object fails
	 */
	public void deleteMessageArchiveObjects(DfId messageId) throws DfException
	{
		// This removes exactly one object by destroying it directly. The boolean overload above
		// goes through a queued delete operation instead.
		m_importer.deleteMessageArchiveObject(messageId);
	}

	/**
	 * Retrieves a message archive object from repository, or import it if not already in repository.
	 * @param localEmfFile EMF file to parse
	 * @param materialized if true imported message archive object will be a materialized object.<br>
	 * An unmaterialized object is a virtual object whose source is a materialized object.<br>
	 * Thus to import the complete set of messages of an EMF file, you'll need to import a materialized object.<br>
	 * Then, importing any other EMF file will import only one or many unmaterialized objects (virtual ones).
	 * @throws DfException when operation fails
	 * @throws IOException when EMF file parsing fails
	 * @return id of message archive object
	 */
	public IDfId retrieveOrImportMessage(File localEmfFile, boolean materialized) throws DfException, IOException
	{
		return m_importer.retrieveOrImportMessage(localEmfFile, materialized);
	}

	/** Importer */
	private final EmfImporter m_importer;
}
