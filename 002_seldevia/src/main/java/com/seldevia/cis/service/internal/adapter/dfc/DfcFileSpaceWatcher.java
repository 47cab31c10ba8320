/*
 * Keeps one docset configuration folder on disk in step with the space objects in the repository,
 * so that each space gets its own docset files. Each pass runs in `runNow` on a background thread.
 * It reads the `_conf.properties` files from the docset directory and the spaces from the
 * repository, matches them by object id, and then deletes, renames, creates or rewrites the files.
 * Changed or stopped docsets are reported to the local server as commands over its TCP port. Last,
 * it writes a table of all space docsets into a repository document. `start` and `stop` share
 * `m_started`, `m_synchronize` and the thread under this object's monitor.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.internal.command.StopSchedulingDocSetCommand;
import com.seldevia.cis.service.internal.command.SynchronizeDocSetCommand;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.util.SortedProperties;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 
 * Watch the CenterStage spaces, including the lifecycle of the corresponding
 * docsets.
 * 
 */
class DfcFileSpaceWatcher {

	private static final String SPACE_DOCSET_LIST_FILE_NAME = "space_docset_list.txt";

	// formatted using String.format()
	private static final String QUERY_PATTERN_SUBFOLDERS = "FROM dm_sysobject WHERE folder(ID('%s'),descend) AND a_is_hidden=FALSE";
	/**
	 * Like the pattern above, it is filled with the space id through `String.format`.
	 * `docset.query.0` matches everything under the space folder, and `docset.query.1` matches the
	 * space object itself.
	 */
	private static final String QUERY_PATTERN_SPACE = "FROM dm_sysobject WHERE r_object_id='%s'";

	/**
	 * 2 * 60 * 1000 = 120000 ms, so the first pass runs two minutes after `start`, unless `stop`
	 * wakes the thread earlier.
	 */
	private static final long INITIAL_DELAY = 2 * 60 * 1000;

	private static final String DEFAULT_TYPE = "production";
	private static final String DEFAULT_LANGUAGE = Language.UNKNOWN.getName();

	private final CISProperties m_properties;
	private final DfcContentFactory m_contentFactory;

	/**
	 * Written as `docset.schedulable` into every generated configuration, so changing it rewrites
	 * each docset on the next pass.
	 */
	private boolean m_scheduleDocsets;
	/**
	 * Once the space type has been looked up successfully, it is not queried again.
	 * `m_hasSpaceType` then decides whether the repository is queried for spaces at all.
	 */
	private boolean m_spaceTypeChecked;
	private boolean m_hasSpaceType;

	/**
	 * Read by the watcher loop and written by `start` and `stop`, always while holding this
	 * object's monitor.
	 */
	private boolean m_started;
	private boolean m_synchronize;

	private Thread m_thread;

	DfcFileSpaceWatcher(CISProperties properties, DfcContentFactory contentFactory)
			throws ConfigurationException {
		// Validation runs before any field is set, so a failing configuration throws
		// `ConfigurationException` and no watcher is built.
		ServerProperty.validate(properties);
		m_properties = properties;
		m_contentFactory = contentFactory;
	}

	/**
	 * Sets whether the detected docsets should be scheduled or not.
	 * 
	 * @param scheduleDocsets whether the detected docsets are schedulable
	 */
	void setScheduleDocsets(boolean scheduleDocsets) {
		m_scheduleDocsets = scheduleDocsets;
	}

	/**
	 * Asynchronously starts the space watcher loop. The repetition interval is
	 * obtained using {@link ServerProperty#CENTERSTAGE_INTERVAL}.
	 */
	synchronized void start(boolean synchronize) {
		// work only if stopped
		if (m_started) {
			return;
		}
		m_started = true;
		m_synchronize = synchronize;
		// The property is in seconds. For example, a value of 300 gives a wait of 300000 ms
		// between passes.
		long interval = 1000L * ServerProperty.CENTERSTAGE_INTERVAL.getIntValue(m_properties);
		// A new thread is built on every start, so a watcher can be stopped and then started
		// again.
		m_thread = new WatcherThread(INITIAL_DELAY, interval);
		m_thread.start();
		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Space watcher thread started");
		}
	}

	/**
	 * Asynchronously stops the space watcher loop. The operation will take at
	 * most 20 sec.
	 */
	void stop() {
		Thread thread;
		// stop the loop
		synchronized (this) {
			// work only if started
			if (!m_started) {
				return;
			}
			// Clearing the flag before notifying makes the woken thread see `false` at its loop
			// test and leave the loop.
			m_started = false;
			// notify the wait() in the other thread
			this.notify();
			// The thread reference is copied inside the lock so that the join below can happen
			// outside it. The watcher thread needs this monitor to wake up and exit.
			thread = m_thread;
		}
		// wait for the other thread to exit
		try {
			// Waits at most 20 seconds. If the thread is still running after that, this method
			// returns anyway.
			thread.join(20000);
			if (Logger.isDebugEnabled(this)) {
				Logger.logDebug(this, "Space watcher thread stopped");
			}
		}
		catch (InterruptedException e) {
			Logger.logError(this, "Unexpected interruption of stopper thread", e);
		}
	}

	/**
	 * Detects and updates the spaces, including the files backing them.
	 * 
	 * @param synchronize whether synchronization commands are sent for changed docsets
	 */
	void runNow(boolean synchronize) {
		try {
			// Each pass opens its own session and releases it in the `finally` below, even when
			// the pass fails. Only failing to create the session is handled by the outer catch.
			DfcContentSession contentSession = m_contentFactory.createSession();
			IDfSession session = contentSession.getIDfSession();
			try {
				if (Logger.isDebugEnabled(this)) {
					Logger.logDebug(this, "Space detection starting");
				}
				// The space type is checked before the docsets are updated, because
				// `updateDocSets` reads `m_hasSpaceType`, which is only meaningful after a
				// successful check.
				if (!m_spaceTypeChecked) {
					checkSpaceType(session);
				}
				DfcDocsetConfigurationFileFactory factory = new DfcDocsetConfigurationFileFactory(
						m_contentFactory);
				// The summary document is written into this repository folder at the end of the
				// pass.
				String summaryPath = factory.getDocsetConfigAdminPath();
				updateDocSets(session, synchronize, summaryPath);
				if (Logger.isDebugEnabled(this)) {
					Logger.logDebug(this, "Space detection successfully terminated");
				}
			}
			catch (Exception e) {
				Logger.logError(this, "Error in space watcher", e);
			}
			finally {
				contentSession.release();
			}
		}
		catch (ContentException e) {
			Logger.logError(this, "Cannot create session for space watcher", e);
		}
	}

	/**
	 * Looks up whether the space type is defined in the repository. If the watcher is asked to
	 * schedule docsets and the type is missing, it logs a configuration error.
	 */
	private void checkSpaceType(IDfSession session) throws DfException {
		// The flag is set once the query has answered, so a failed query is retried on the next pass.
		IDfQuery query = new DfQuery("SELECT r_object_id FROM dm_type WHERE name='dmc_room'");
		IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
		try {
			// The query returns a row only when a type with that name exists, so `next()` alone
			// gives the answer.
			m_hasSpaceType = collection.next();
			m_spaceTypeChecked = true;
			if (m_scheduleDocsets && !m_hasSpaceType) {
				Logger
						.logError(
								this,
								"Space watcher is enabled but CenterStage seems not to be present. Please check property 'cis.server.centerstage.enabled' in the cis.properties configuration file (CIS server needs to be restarted after this file is modified).");
			}
		}
		finally {
			collection.close();
		}
	}

	/**
	 * Synchronizes the files with the existing spaces.
	 * 
	 * @param summaryPath the repository folder of the space list document
	 * 
	 * @throws DfException
	 * @throws IOException
	 */
	private void updateDocSets(IDfSession session, boolean synchronize, String summaryPath)
			throws DfException, IOException {
		// The map from disk is changed in place: obsolete entries are removed and new spaces are
		// added. It then serves as the complete list for the summary.
		Map<IDfId, SpaceDocSet> fileSystemDocsets = listSpaceDocsets();
		Map<IDfId, IDfSysObject> repositorySpaces;
		// Repository spaces are only considered if the type is installed
		if (m_hasSpaceType) {
			repositorySpaces = listSpaces(session);
		}
		else {
			// With no space type, this map is empty, so every space docset found on disk goes
			// through `removeObsoleteDocSet` in the loop below.
			repositorySpaces = Collections.emptyMap();
		}

		// Check the existing docsets and remove the ones without a space
		Iterator<SpaceDocSet> fileSystemDocsetIterator = fileSystemDocsets.values().iterator();
		while (fileSystemDocsetIterator.hasNext()) {
			SpaceDocSet docset = fileSystemDocsetIterator.next();
			if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
				Logger.logDebug(this, "Checking existing space docset " + docset);
			}
			// Both maps are keyed by the repository object id, so a renamed space still matches
			// its existing docset files.
			IDfSysObject space = repositorySpaces.get(docset.m_spaceId);
			if (space == null) {
				// no space: delete the docset
				removeObsoleteDocSet(docset, synchronize);
				// Removing through the iterator keeps the loop valid and keeps the deleted docset
				// out of the summary.
				fileSystemDocsetIterator.remove();
			}

			else {
				// rename if necessary
				String spaceName = space.getObjectName();
				docset.m_spaceName = spaceName; // even if renaming has not
												// taken place on the file
												// system
				String normalizedDocsetName = DfcFileContentId.normalizeName(spaceName);
				// Renaming happens only when the normalized space name differs from the name in
				// the file names. For example, changing only characters that normalization
				// discards leaves the files as they are.
				if (!normalizedDocsetName.equals(docset.m_docsetName)) {
					docset.renameDocset(normalizedDocsetName);
					if (Logger.isActivityEnabled(Logger.ActivityLevel.NORMAL)) {
						Logger.logActivity(Logger.ActivityLevel.NORMAL, "Space docset renamed: "
								+ docset);
					}
					if (synchronize) {
						synchronize(docset);
					}
				}
			}
		}

		// Check the repository spaces and update their docset
		for (IDfSysObject space : repositorySpaces.values()) {
			// Spaces that already have docset files reuse them. The others get a new
			// `SpaceDocSet`, whose configuration file does not exist yet, so `updateDocSetFiles`
			// creates it.
			IDfId spaceId = space.getObjectId();
			SpaceDocSet docset = fileSystemDocsets.get(spaceId);
			if (docset == null) {
				String spaceName = space.getObjectName();
				docset = new SpaceDocSet(spaceId, DfcFileContentId.normalizeName(spaceName));
				docset.m_spaceName = spaceName;
				fileSystemDocsets.put(spaceId, docset);
			}
			// Runs for every space, both existing and new, so a change of owner, interval or
			// schedulable flag reaches the files on each pass.
			updateDocSetFiles(space, docset, synchronize);
		}

		// update the docset configuration summary file
		updateDocSetSummary(fileSystemDocsets.values(), summaryPath, session);
	}

	/**
	 * Handles a docset whose space no longer exists. A user-locked docset keeps its configuration
	 * file. It loses its informational file and gets an empty `_delete_info` marker, and no stop
	 * command is sent. Any other docset has all four files deleted, and it is stopped when
	 * `synchronize` is set. Throws if the configuration file cannot be read.
	 */
	private void removeObsoleteDocSet(SpaceDocSet docset, boolean synchronize) throws IOException {
		Properties properties = new Properties();
		InputStream stream = new FileInputStream(docset.getConfFile());
		try {
			properties.load(stream);
		}
		finally {
			stream.close();
		}
		if (isUserLocked(properties)) {
			deleteDocSetFile(docset.getInfoFile());
			File deleteFile = docset.getDeleteFile();
			if (!deleteFile.exists()) {
				boolean success = deleteFile.createNewFile();
				if (!success) {
					Logger.logError(this, "Cannot create docset file: " + docset.getDeleteFile());
				}
			}
		}
		else {
			deleteDocSetFiles(docset);
			if (Logger.isActivityEnabled(Logger.ActivityLevel.NORMAL)) {
				Logger.logActivity(Logger.ActivityLevel.NORMAL, "Space docset deleted: " + docset);
			}
		}
		// The lock is read from the properties loaded before any deletion, so it still applies
		// after the files are gone.
		if (synchronize && !isUserLocked(properties)) {
			// stop the docset
			stop(docset);
		}
	}

	/**
	 * Updates the configuration files of the docset backing the given space.
	 * 
	 * @throws DfException
	 * @throws IOException
	 */
	private void updateDocSetFiles(IDfSysObject object, SpaceDocSet docset, boolean synchronize)
			throws DfException, IOException {
		// Decides which file receives the generated properties and whether the server must
		// resynchronize the docset. A user-locked docset keeps its configuration file untouched:
		// the values it would have got are written to the informational file instead.
		boolean update;
		Properties properties = new SortedProperties();
		if (docset.getConfFile().exists()) {
			InputStream stream = new FileInputStream(docset.getConfFile());
			try {
				properties.load(stream);
			}
			finally {
				stream.close();
			}
		}
		else {
			// With no configuration file, leftover run, informational and delete-marker files for
			// this name are cleared before the docset is generated.
			deleteDocSetFile(docset.getRunFile());
			deleteDocSetFile(docset.getInfoFile());
			deleteDocSetFile(docset.getDeleteFile());
		}
		// The loaded user values are overwritten with the generated ones, so `properties` then
		// holds what the watcher wants the file to contain.
		update = updateProperties(properties, object);
		boolean needSync;
		if (isUserLocked(properties)) {
			// For a locked docset, a sync is requested when the informational file is missing or
			// older than the configuration file. A user edit after the last informational write is
			// one such case.
			needSync = docset.hasObsoleteInfo() || !docset.getInfoFile().exists();
		}
		else {
			needSync = update || !docset.getConfFile().exists();
			// Even when nothing generated has changed, a configuration file newer than its
			// informational file forces a sync. The outdated informational file is dropped.
			if (!update && docset.hasObsoleteInfo()) {
				needSync = true;
				deleteDocSetFile(docset.getInfoFile());
			}
		}
		if (update) {
			File targetFile;
			if (isUserLocked(properties)) {
				targetFile = docset.getInfoFile();
			}
			else {
				targetFile = docset.getConfFile();
				deleteDocSetFile(docset.getInfoFile());
			}
			// Any pending delete marker is removed, because the space exists again.
			deleteDocSetFile(docset.getDeleteFile());
			// `needSync` is passed as the force flag, so a docset that will be resynchronized
			// always has its file rewritten, even when the content is equal.
			updateFile(targetFile, properties, docset, needSync);
		}
		if (synchronize && needSync) {
			synchronize(docset);
		}
	}

	/**
	 * Builds a fixed-width, three-column table of all space docsets, sorted by `compareTo`, and
	 * stores it as UTF-8 text in the repository document named by `SPACE_DOCSET_LIST_FILE_NAME`
	 * under `path`. Each column is as wide as its longest value or header. For example, if the
	 * longest space name has 14 characters, the `SPACE NAME` header (10 characters) gets 4
	 * trailing spaces.
	 */
	private void updateDocSetSummary(Collection<SpaceDocSet> fileSystemDocsets, String path,
			IDfSession session) throws DfException, IOException {
		final String HEADER_SPACE_NAME = "SPACE NAME";
		final String HEADER_SPACE_ID = "SPACE ID";
		final String HEADER_DOCSET_FILE_NAME = "DOCSET FILE NAME";
		final String COLUMN_SEPARATOR = "   ";

		// sort the lines
		List<SpaceDocSet> fileSystemDocsetList = new ArrayList<SpaceDocSet>(fileSystemDocsets);
		Collections.sort(fileSystemDocsetList);

		// format the lines
		int spaceNameMaxLength = HEADER_SPACE_NAME.length();
		int spaceIdMaxLength = HEADER_SPACE_ID.length();
		int docsetFileNameMaxLength = HEADER_DOCSET_FILE_NAME.length();
		for (SpaceDocSet spaceDocSet : fileSystemDocsetList) {
			spaceNameMaxLength = Math.max(spaceNameMaxLength, spaceDocSet.m_spaceName.length());
			spaceIdMaxLength = Math.max(spaceIdMaxLength, spaceDocSet.m_spaceId.toString().length());
			docsetFileNameMaxLength = Math.max(docsetFileNameMaxLength, spaceDocSet
					.getMasterConfFileName().length());
		}
		StringBuilder outputBuilder = new StringBuilder();
		outputBuilder.append("List of spaces detected by CIS:").append(FileUtil.LINE_SEPARATOR)
				.append(FileUtil.LINE_SEPARATOR);

		// header
		append(HEADER_SPACE_NAME, spaceNameMaxLength, outputBuilder);
		outputBuilder.append(COLUMN_SEPARATOR);
		append(HEADER_SPACE_ID, spaceIdMaxLength, outputBuilder);
		outputBuilder.append(COLUMN_SEPARATOR);
		append(HEADER_DOCSET_FILE_NAME, docsetFileNameMaxLength, outputBuilder);
		// The dash line spans all three column widths plus the two 3-character separators. For
		// widths 14, 16 and 20, that is 56 dashes.
		int headerLineLength = spaceNameMaxLength + spaceIdMaxLength + docsetFileNameMaxLength + 2
				* COLUMN_SEPARATOR.length();
		outputBuilder.append(FileUtil.LINE_SEPARATOR);
		appendMultiple('-', headerLineLength, outputBuilder);

		// rows
		for (SpaceDocSet spaceDocSet : fileSystemDocsetList) {
			outputBuilder.append(FileUtil.LINE_SEPARATOR);
			append(spaceDocSet.m_spaceName, spaceNameMaxLength, outputBuilder);
			outputBuilder.append(COLUMN_SEPARATOR);
			append(spaceDocSet.m_spaceId.toString(), spaceIdMaxLength, outputBuilder);
			outputBuilder.append(COLUMN_SEPARATOR);
			append(spaceDocSet.getMasterConfFileName(), docsetFileNameMaxLength, outputBuilder);
		}

		// update the document
		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Writing the space list (" + fileSystemDocsetList.size()
					+ " spaces)");
		}
		// The document is reused when it exists. Otherwise it is created, typed as text and linked
		// into the folder. In both cases its whole content is replaced.
		IDfDocument document = (IDfDocument) session.getObjectByPath(path + '/'
				+ SPACE_DOCSET_LIST_FILE_NAME);
		if (document == null) {
			if (Logger.isDebugEnabled(this)) {
				Logger.logDebug(this, "Creating the space list for the first time");
			}
			// create the summary document
			document = (IDfDocument) session.newObject("dm_document");
			document.setObjectName(SPACE_DOCSET_LIST_FILE_NAME);
			document.setContentType("text");
			document.link(path);
		}
		ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
		contentStream.write(outputBuilder.toString().getBytes("utf-8"));
		document.setContent(contentStream);
		document.save();
		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Space list successfully written");
		}
	}

	/**
	 * Pads `s` with spaces up to `normalizedLength`. A longer string is appended whole, because
	 * the padding count is then negative and the loop adds nothing.
	 */
	private static void append(String s, int normalizedLength, StringBuilder builder) {
		builder.append(s);
		appendMultiple(' ', normalizedLength - s.length(), builder);
	}

	private static void appendMultiple(char c, int nb, StringBuilder builder) {
		for (int i = 0; i < nb; i++) {
			builder.append(c);
		}
	}

	/**
	 * Lists the space docsets found on the file system, keyed by space id.
	 */
	private Map<IDfId, SpaceDocSet> listSpaceDocsets() {
		// Only files accepted by the configuration-file filter are read. Each one yields a docset
		// whose name and id are parsed from the file name around the `_conf.properties` suffix.
		File directory = ServerProperty.FILE_DOCSET_DIR.getFileValue(m_properties);
		File[] confFiles = directory.listFiles(DfcDocSetFilenameFilter.CONF_FILTER);
		Map<IDfId, SpaceDocSet> docsets = new HashMap<IDfId, SpaceDocSet>();
		for (File confFile : confFiles) {
			String name = confFile.getName();
			IDfId id = new DfId(DfcFileContentId.extractIdFromFileName(name, "_conf.properties"));
			// File names whose id part is not a valid object id are skipped and left untouched.
			if (id.isObjectId()) {
				String normalizedDocsetName = DfcFileContentId.extractNameFromFileName(name,
						"_conf.properties");
				SpaceDocSet docset = new SpaceDocSet(id, normalizedDocsetName);
				// When two configuration files carry the same id, the first one listed is kept.
				// All files under the second one's name are deleted. The order comes from
				// `listFiles`.
				if (docsets.containsKey(id)) {
					SpaceDocSet other = docsets.get(id);
					String otherName = DfcFileContentId.extractNameFromFileName(other.getConfFile()
							.getName(), "_conf.properties");
					// delete one of the spaces
					Logger
							.logWarn(this, "Deleting docset " + normalizedDocsetName
									+ " because ID " + id + " is already used by " + otherName);
					deleteDocSetFiles(docset);
				}
				else {
					docsets.put(id, docset);
				}
			}
		}
		return docsets;
	}

	/**
	 * Lists the existing spaces.
	 * 
	 * @param session
	 * 
	 * @return a map of spaces with IDFSysObjects, keyed by their IDs
	 * 
	 * @throws DfException
	 */
	private Map<IDfId, IDfSysObject> listSpaces(IDfSession session) throws DfException {
		// Only called after a successful type check. Each returned id is loaded as a full object,
		// because its name, owner and id are read later in the pass.
		assert m_spaceTypeChecked;
		IDfQuery query = new DfQuery("SELECT r_object_id FROM dmc_room");
		IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
		Map<IDfId, IDfSysObject> spaces = new HashMap<IDfId, IDfSysObject>();
		try {
			while (collection.next()) {
				IDfId id = collection.getId("r_object_id");
				IDfSysObject object = (IDfSysObject) session.getObject(id);
				spaces.put(id, object);
			}
		}
		finally {
			collection.close();
		}
		return spaces;
	}

	/**
	 * A missing file is ignored. A failed delete is logged but not thrown, so the pass carries on.
	 */
	private void deleteDocSetFile(File file) {
		if (file.exists()) {
			boolean success = file.delete();
			if (!success) {
				Logger.logError(this, "Cannot delete docset file: " + file);
			}
		}
	}

	private void deleteDocSetFiles(SpaceDocSet docset) {
		deleteDocSetFile(docset.getConfFile());
		deleteDocSetFile(docset.getRunFile());
		deleteDocSetFile(docset.getInfoFile());
		deleteDocSetFile(docset.getDeleteFile());
	}

	/**
	 * A missing source is skipped, so docsets that lack some of the four files can still be
	 * renamed.
	 */
	private void renameDocSetFile(File src, File dst) {
		if (src.exists()) {
			boolean success = src.renameTo(dst);
			if (!success) {
				Logger.logError(this, "Cannot rename docset file " + src + " to " + dst);
			}
		}
	}

	private boolean updateProperties(Properties properties, IDfSysObject object)
			throws DfException {
		// create/update the configuration file
		boolean updated;
		// The same id string goes into both queries, so the generated queries change only if the
		// space id does.
		String spaceId = object.getObjectId().getId();
		String query0 = String.format(QUERY_PATTERN_SUBFOLDERS, spaceId);
		// `|=` does not short-circuit, so every key is checked and set even after an earlier key
		// has reported a change.
		updated = updateProperty(properties, "docset.query.0", query0);
		String query1 = String.format(QUERY_PATTERN_SPACE, spaceId);
		updated |= updateProperty(properties, "docset.query.1", query1);
		String defaultInterval = ServerProperty.CENTERSTAGE_INTERVAL.getValue(m_properties);
		updated |= updateProperty(properties, "docset.interval", defaultInterval);
		updated |= updateProperty(properties, "docset.language", DEFAULT_LANGUAGE);
		updated |= updateProperty(properties, "docset.type", DEFAULT_TYPE);
		String owner = object.getOwnerName();
		updated |= updateProperty(properties, "docset.owner", owner);
		// A boolean becomes "true" or "false" through `String.valueOf` in `updateProperty`.
		updated |= updateProperty(properties, "docset.schedulable", m_scheduleDocsets);
		// The manual-edit flag is only added when absent, with the value "false", and a user's
		// value is never overwritten. `isUserLocked` reads this key.
		if (properties.getProperty("docset.manual.edit.do.not.overwrite") == null) {
			properties.setProperty("docset.manual.edit.do.not.overwrite", "false");
			updated = true;
		}
		return updated;
	}

	/**
	 * Sets `key` to the string form of the value and reports a change when the key was missing or
	 * held a different string. An unchanged value leaves the properties untouched.
	 */
	private <T> boolean updateProperty(Properties properties, String key, T defaultValue) {
		String oldValue = properties.getProperty(key);
		String newValue = String.valueOf(defaultValue);
		boolean updated;
		if (oldValue == null) {
			updated = true;
		}
		else {
			updated = !oldValue.equals(newValue);
		}
		if (updated) {
			properties.setProperty(key, newValue);
		}
		return updated;
	}

	private void updateFile(File file, Properties properties, SpaceDocSet docset,
			boolean forceTouch) throws IOException {
		boolean doStore;
		// Records whether the file existed before writing. This lets the activity log tell a new
		// docset apart from an update.
		boolean newSpace = !file.exists();

		// Without forcing, an existing file is rewritten only if its stored properties differ from
		// the new set. This keeps the file's modification time, which `hasObsoleteInfo` compares,
		// unchanged when nothing changed.
		if (!forceTouch && !newSpace) {
			// reload the file and
			// test if the properties to store have changed
			Properties loaded = new Properties();
			FileInputStream stream = new FileInputStream(file);
			try {
				loaded.load(stream);
			}
			finally {
				stream.close();
			}
			doStore = !loaded.equals(properties);
		}
		else {
			doStore = true;
		}
		if (doStore) {
			DfcFileDocsetData.writeProperties(
					properties,
					file,
					"Auto generated file.\n"
							+ "MODIFY IT AT YOUR OWN RISK\n\n"
							+ "Interval time is in seconds.\n"
							+ "Don't forget to set the property docset.manual.edit.do.not.overwrite to true\n"
							+ "to save your changes");
			if (Logger.isActivityEnabled(Logger.ActivityLevel.NORMAL)) {
				// "created" is logged only for a new configuration file. A new informational file
				// of a locked docset counts as an update.
				if (newSpace && file.equals(docset.getConfFile())) {
					Logger.logActivity(Logger.ActivityLevel.NORMAL, "Space docset created: "
							+ docset);
				}
				else {
					Logger.logActivity(Logger.ActivityLevel.NORMAL, "Space docset updated: "
							+ docset);
				}
			}
		}
	}

	/**
	 * A missing or non-"true" value, in any letter case, counts as unlocked.
	 */
	private static boolean isUserLocked(Properties properties) {
		String property = properties.getProperty("docset.manual.edit.do.not.overwrite");
		return Boolean.parseBoolean(property);
	}

	private void synchronize(SpaceDocSet docset) throws IOException {
		// The server identifies the docset by the path of its configuration file. After a rename,
		// that is the new path.
		String id = docset.getConfFile().getPath();
		// sends through TCP port
		Command command = new SynchronizeDocSetCommand(id, false);
		sendCommand(command);
		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Synchronization command sent for " + id);
		}
	}

	private void stop(SpaceDocSet docset) throws IOException {
		String id = docset.getConfFile().getPath();
		// sends through TCP port
		Command command = new StopSchedulingDocSetCommand(id);
		sendCommand(command);
		if (Logger.isDebugEnabled(this)) {
			Logger.logDebug(this, "Stop command sent for " + id);
		}
	}

	private void sendCommand(Command command) throws IOException {
		// A new client connects to the local server port for each command, and the `finally` stops
		// it even if sending fails.
		CISClient client = new CISClient("localhost", ServerProperty.SERVER_PORT
				.getIntValue(m_properties));
		client.start();
		try {
			client.sendCommand(command);
		}
		finally {
			client.stop();
		}
	}

	/**
	 * Waits the initial delay, then repeats passes separated by the configured delay until
	 * `m_started` is cleared. It runs the whole loop while holding the outer object's monitor,
	 * which `wait` releases while sleeping. Because of this, `stop` can enter its synchronized
	 * block only while this thread waits, and its `notify` ends the wait early.
	 */
	private class WatcherThread extends Thread {

		private final long m_initialDelay;
		private final long m_delay;

		private WatcherThread(long initialDelay, long delay) {
			super("Space docset watcher");
			m_initialDelay = initialDelay;
			m_delay = delay;
		}

		@Override
		public void run() {
			synchronized (DfcFileSpaceWatcher.this) {
				try {
					// After an interrupted initial wait, the thread returns without running any
					// pass.
					DfcFileSpaceWatcher.this.wait(m_initialDelay);
				}
				catch (InterruptedException e) {
					Logger.logError(this, "Unexpected interruption, space watcher aborting", e);
					return;
				}
				while (m_started) {
					try {
						// `runNow` catches its own failures, so an error in one pass does not end
						// the loop.
						runNow(m_synchronize);
						DfcFileSpaceWatcher.this.wait(m_delay);
					}
					catch (InterruptedException e) {
						Logger.logError(this, "Unexpected interruption, space watcher aborting", e);
					}
				}
			}
		}
	}

	/**
	 * Ties a space id to the docset name used in its file names, plus the current space name for
	 * the summary. All file paths are derived from the name and id each time they are asked for,
	 * so changing `m_docsetName` moves every path.
	 */
	private class SpaceDocSet implements Comparable<SpaceDocSet> {

		private final IDfId m_spaceId;
		private String m_docsetName; // may change if the space is renamed
		private String m_spaceName;

		private SpaceDocSet(IDfId spaceId, String docsetName) {
			m_spaceId = spaceId;
			m_docsetName = docsetName;
		}

		/**
		 * The name formed for the `.xml` suffix is only shown in the summary table. No file is
		 * read or written under it here.
		 */
		private String getMasterConfFileName() {
			return DfcFileContentId.formatFileName(m_docsetName, m_spaceId.getId(), ".xml");
		}

		private File getConfFile() {
			return getDocsetFile("_conf.properties");
		}

		private File getRunFile() {
			return getDocsetFile("_run.properties");
		}

		private File getInfoFile() {
			return getDocsetFile("_informational.properties");
		}

		private File getDeleteFile() {
			return getDocsetFile("_delete_info");
		}

		/**
		 * Builds a file in the configured docset directory from the docset name, the id and the
		 * suffix. The directory is read from the properties on each call.
		 */
		private File getDocsetFile(String suffix) {
			String path = DfcFileContentId.formatFileName(m_docsetName, m_spaceId.getId(), suffix);
			File directory = ServerProperty.FILE_DOCSET_DIR.getFileValue(m_properties);
			return new File(directory, path);
		}

		/**
		 * True only when both files exist and the configuration file was modified strictly later
		 * than the informational file.
		 */
		private boolean hasObsoleteInfo() {
			File confFile = getConfFile();
			File infoFile = getInfoFile();
			return confFile.exists() && infoFile.exists()
					&& confFile.lastModified() > infoFile.lastModified();
		}

		/**
		 * Renames an existing docset on the file system. It does not check that
		 * the name is effectively different from the current one.
		 * 
		 * @param docsetName the new docset name
		 */
		private void renameDocset(String docsetName) {
			// save the files
			File confFile = getConfFile();
			// These old paths must be captured before the name changes, because the getters derive
			// their paths from `m_docsetName`.
			File runFile = getRunFile();
			File infoFile = getInfoFile();
			File deleteFile = getDeleteFile();
			// change the object
			m_docsetName = docsetName;
			// rename the files
			renameDocSetFile(confFile, getConfFile());
			// Each file is moved on its own, so a failed rename of one file is logged and the
			// others are still moved.
			renameDocSetFile(runFile, getRunFile());
			renameDocSetFile(infoFile, getInfoFile());
			renameDocSetFile(deleteFile, getDeleteFile());
		}

		public String toString() {
			return m_docsetName + '/' + m_spaceId;
		}

		//
		// Comparable<SpaceDocSet>
		//

		public int compareTo(SpaceDocSet spaceDocSet) {
			// Orders by docset name, then by space id, so two spaces whose names normalize to the
			// same docset name still sort in a stable order.
			int comparison = m_docsetName.compareTo(spaceDocSet.m_docsetName);
			if (comparison == 0) {
				comparison = m_spaceId.compareTo(spaceDocSet.m_spaceId);
			}
			return comparison;
		}
	}
}
