package com.seldevia.cis.service.internal.emf;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;
import com.seldevia.operations.IDfDeleteNode;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfOperationError;
import com.seldevia.services.message.IMessageIdentities;
import com.seldevia.services.message.IMessageImportConfig;
import com.seldevia.services.message.IMessageService;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Imports an EMF file into Documentum as a message archive object.
 */
public class EmfImporter
{

        /**
         * Creates the importer and makes sure the target folder exists in the repository.
         * @param sessionManager used to retrieve repository session
         * @param docbaseName repository name
         * @param folderPath folder path
         * @throws DfException if the message service or the folder cannot be obtained
         */
        public EmfImporter(IDfSessionManager sessionManager, String docbaseName, String folderPath) throws DfException 
	{
		m_docbaseName = docbaseName;
		m_folderPath = folderPath;

		IDfClient client = (new DfClientX()).getLocalClient();
		m_sessionManager = sessionManager;
		// The message service module is bound to this repository and session manager. Every later
		// import goes through it.
		m_messageService = (IMessageService)client.newModule(m_docbaseName, IMessageService.class.getName(), m_sessionManager);
		IDfSession session = null;
		try
		{
			session = m_sessionManager.getSession(m_docbaseName);
			// The target folder is created up front so that imports never find it missing. The
			// session is released even if creation fails.
			getOrCreateFolder(m_folderPath, session);
		}
		finally
		{
			if (session != null)
			  m_sessionManager.release(session);
		}
	}

        /**
         * Deletes repository objects imported from EMF files
         * @param deleteAllObjects if true all objects of repository will be suppressed (including user objects)
         * @throws DfException If any delete operation fails
         */
        public void deleteMessageArchiveObjects(boolean deleteAllObjects) throws DfException
	{
		IDfSession session = null;
		IDfCollection collection = null;
		try
		{
			session = m_sessionManager.getSession(m_docbaseName);
			IDfQuery dfQuery = new DfQuery();
			String query;
			if (deleteAllObjects)
			{
				// Only archives with an empty parent_message_id are selected. Objects that have a
				// parent are never queued by this method.
				query = "select r_object_id from dm_message_archive where parent_message_id=''";
			}
			else
			{
				// Single quotes are doubled so that a path containing an apostrophe stays inside
				// the DQL string literal, e.g. /a'b becomes /a''b.
				query = String.format(
				        "select r_object_id from dm_message_archive where (FOLDER('%s') AND parent_message_id='')",
				        m_folderPath.replace("'", "''"));
			}
			dfQuery.setDQL(query);
			collection = dfQuery.execute(session, IDfQuery.DF_READ_QUERY);
			IDfClientX clientX = new DfClientX();
			// A single delete operation collects every selected object and runs once after the
			// loop. If the query matched nothing, it runs with no nodes.
			IDfDeleteOperation opDelete = clientX.getDeleteOperation();
			while (collection.next())
			{
				IDfId messageId = collection.getId("r_object_id");
				IDfPersistentObject message = session.getObject(messageId);
				IDfDeleteNode nodeDelete = (IDfDeleteNode)opDelete.add(message);
				// A node that could not be added is only logged. The loop goes on, so the
				// remaining objects are still deleted.
				if (nodeDelete == null)
				{
					Logger.logError(this, message.toString() + " not added to deletion");
				}
			}
			// Per-object failures are logged first, then reported to the caller as a DfException.
			if (!opDelete.execute())
			{
				IDfList opErrors = opDelete.getErrors();
				int count = opErrors.getCount();
				for (int i = 0; i < count; ++i)
				{
					IDfOperationError err = (IDfOperationError)opErrors.get(i);
					Logger.logError(this, err.getMessage());
				}
				throw new DfException("Deletion of message archive objects failed: " + count + " error(s)");
			}
		}
		finally
		{
			// The collection is closed before the session it was read from is released.
			if (collection != null)
			{
				collection.close();
			}
			if (session != null)
			{
				m_sessionManager.release(session);
			}
		}
	}

	/**
         * Deletes a repository object imported from an EMF file
         * @param messageId id of object to delete
         * @throws DfException If a delete operation fails
         */
	public void deleteMessageArchiveObject(IDfId messageId) throws DfException
	{
		IDfSession session = null;
		try
		{
			session = m_sessionManager.getSession(m_docbaseName);
			IDfPersistentObject message = session.getObject(messageId);
			message.destroy();
		}
		finally
		{
			if (session != null)
			{
				m_sessionManager.release(session);
			}
		}
	}

	/**
         * Imports an EMF file as a repository message archive object, unless it is already there
         * @param localEmfFile EMF file to import
         * @param materialized if true the EMF file is imported as a materialized object.<br>
         * An unmaterialized object is a virtual object whose source is a materialized one.<br>
         * Thus to import the complete set of messages of an EMF file, you'll need to import a materialized object.<br>
         * Then, importing any other EMF file will import only one or many unmaterialized objects (virtual ones).
         * @throws DfException if objects import or retrieval fails
         * @throws IOException if EMF file parsing fails
         * @return repository id of imported message archive object
         */
        public IDfId retrieveOrImportMessage(File localEmfFile, boolean materialized) throws DfException, IOException
	{
		// The existing object is looked up first, so a file already in the repository is not
		// imported twice. A materialization mismatch throws instead of importing.
		IDfId messageId = retrieveMessage(localEmfFile, materialized);
		if (messageId == null)
		{
			messageId = importMessage(localEmfFile, materialized);
		}

		return messageId;
	}

	/**
	 * Retrieve message archive object.
	 * @param localEmfFile EMF file
	 * @param materialized if true only materialized objects will be retrieved.
         * An unmaterialized object is a virtual object whose source is a materialized one.<br>
	 * @throws DfException Exception occured in session manager or in dfc calls
	 * @throws IOException if the existing object's materialization differs from the requested one
	 * @return Returns message archive id or null if none.
	 */
	private IDfId retrieveMessage(File localEmfFile, boolean materialized) throws DfException, IOException
	{
		IDfId messageId = null;
		IDfSession session = null;
		try
		{
			session = m_sessionManager.getSession(m_docbaseName);
			String internalMessageId = getInternalId(localEmfFile);
			String qualification = String.format("dm_message_archive where message_id='%s'", internalMessageId.replace("'", "''"));
			// This yields null when no archive carries this message_id. The import path is taken
			// in that case.
			IDfSysObject existingMessage = (IDfSysObject)session.getObjectByQualification(qualification);
			if (existingMessage != null)
			{
				IDfId sharingParentId = existingMessage.getId("i_sharing_parent");
				// An object counts as materialized when i_sharing_parent points back to the object
				// itself.
				boolean isExistingMaterialized = existingMessage.getObjectId().equals(sharingParentId);
				if (isExistingMaterialized != materialized)
				{
					String exceptionMessage= String.format(
					        "Can't import or retrieve proper message object. Trying to import as %s while existing object exists as %s.",
					        (materialized ? "materialized" : "unmaterialized"), (isExistingMaterialized ? "materialized"
					                : "unmaterialized"));
					// Reported as IOException so callers handle it like an unreadable EMF file. No
					// import is attempted.
					throw new IOException(exceptionMessage);
				}
				messageId = existingMessage.getObjectId();
				if (DfLogger.isDebugEnabled(this))
				{
					String message = String.format("Retrieved object %s for emf file %s", messageId.getId(), localEmfFile
					        .getName());
					DfLogger.debug(this, message, null, null);
				}
			}
		}
		finally
		{
			if (session != null)
			{
				m_sessionManager.release(session);
			}
		}

		return messageId;
	}

	/**
         * Returns the repository internal id for a given EMF file.
	 * <p>The id is built from the file name, so that an already stored message
	 * can be found before importing a duplicate file.</p>
	 * @param emfFile	EMF file
	 * @return			Returns internal id
	 */
        private String getInternalId(File emfFile)
	{
		String fileName = emfFile.getName();
		int extensionIndex = fileName.indexOf('.');
		assert (extensionIndex != -1);

		// Only the text before the first dot is kept. For example, 1234.emf and 1234.x.emf both
		// give "00000000000000001234" followed by "01". Without -ea, a name with no dot makes
		// substring(0, -1) throw StringIndexOutOfBoundsException.
		return String.format("0000000000000000%s01", fileName.substring(0,extensionIndex));
	}

	/**
	 * Import message archive object.
	 * @param localEmfFile EMF file
	 * @throws DfException occurred during EMF parsing
	 * @throws IOException occurred when accessing EMF file
	 * @return Returns id of imported message
	 */
	private IDfId importMessage(File localEmfFile, boolean materialized) throws DfException, IOException
	{
		IMessageImportConfig messageImportConfig = createMessageImportConfig(localEmfFile, materialized);
		URL url = localEmfFile.toURL();
		IMessageIdentities messageIdentities = m_messageService.importMessageURL(url, messageImportConfig);
		IDfId messageId = messageIdentities.getObjectId();
		if (DfLogger.isDebugEnabled(this))
		{
			String message = String.format("Imported object %s for emf file %s", messageId.getId(), localEmfFile.getName());
			DfLogger.debug(this, message, null, null);
		}

		return messageId;
	}

	/**
	 * Create the import config.
	 * @param localEmfFile EMF file
	 * @throws DfException Exception occured in session manager or in dfc calls
	 * @return the import config
	 */
	private IMessageImportConfig createMessageImportConfig(File localEmfFile, boolean materialized) throws DfException
	{
		IMessageImportConfig importConfig = m_messageService.getMessagingFactory().createMessageImportConfig();
	        // Archive mode is always the opposite of materialize, so exactly one of the two is
	        // set.
	        importConfig.setArchiveMode(!materialized);
	        importConfig.setMaterialize(materialized);
		importConfig.setFolderPath(m_folderPath);
		// Attachments are looked up next to the EMF file. The file path must therefore have a
		// parent, or getParentFile returns null.
		importConfig.setAttachmentDirectory(localEmfFile.getParentFile().getAbsolutePath());

		return importConfig;
	}


        /**
	 * Retrieves folder or cabinet object based on its path.
         * Creates folders/cabinets as required
	 * @param folderPath path of folder or cabinet
	 * @throws DfException If retrieving or creating a folder or cabinet fails
	 * @return specified folder or cabinet
	 */
	private static IDfFolder getOrCreateFolder(String folderPath, IDfSession session) throws DfException
	{
		final char FOLDER_SEPARATOR = '/';

		// The path must start with '/' and name at least one folder. This is checked only when
		// assertions are enabled.
		assert (folderPath.length() >= 2) && (folderPath.charAt(0) == FOLDER_SEPARATOR): "Invalid folder path=[" + folderPath + "]";

		IDfFolder folder = session.getFolderByPath(folderPath);
		if (folder != null)
		{
			// Folder already exists
			return folder;
		}

		String folderName;
		int slashIndex = folderPath.lastIndexOf(FOLDER_SEPARATOR);
		// A slash only at index 0, as in "/Cab", means a cabinet named "Cab" is created.
		if (slashIndex < 1) // No more parent than root, thus it's a cabinet to create
		{
			folderName = folderPath.substring(1);
			folder = (IDfFolder)session.newObject("dm_cabinet");
		}
		else
		{
			folderName = folderPath.substring(slashIndex + 1);
			String parentFolderPath = folderPath.substring(0, slashIndex);
                        // The parent chain is created first. For "/Cab/Sub/Leaf" this recurses on
                        // "/Cab/Sub" and then "/Cab", so Leaf can be linked into an existing
                        // folder.
                        getOrCreateFolder(parentFolderPath, session);
			folder = (IDfFolder)session.newObject("dm_folder");
			folder.link(parentFolderPath);
		}
		folder.setObjectName(folderName);
		folder.save();

		return folder;
	}
        

	/** Message service of Documentum */
	private final IMessageService m_messageService;
	/** Session manager */
	private final IDfSessionManager m_sessionManager;
	/** Folder path where objects are stored */
	private final String m_folderPath;
        /** Repository name */
	private final String m_docbaseName;
}
