/*
 * Holds one docset stored in the repository, identified either by name under the DocumentSets
 * admin folder or by object id. refreshContent must run first: it loads the docset object, fills
 * in whichever identity was missing, the language, the queue-bound or default flag and the base
 * DQL, then marks the object read. Until then, accessors guarded by checkFetched throw
 * ContentUnavailableException. getDocHandles joins the base DQL, the docset id and the execution
 * mode from the cached scheduling properties into a query and wraps its result in an iterator of
 * dated doc handles. The force-run and force-stop flags sit outside the object monitor so other
 * threads can set them during a run.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.CiException;
import com.seldevia.ci.IDocset;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.ContentUnavailableException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.StaleContentException;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.com.DfClientX;
import com.seldevia.com.IDfClientX;
import com.seldevia.fc.client.DfIdNotFoundException;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfException;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * Contains data for a set of xLibra documents.<br>
 * Example DQL: "select r_object_id, r_version_label from dm_document where folder('Sample docset')"
 */
class DfcDocsetData extends DfcAbstractDocsetData
{

	/**
	 * Read once at construction; a docset whose name equals this value is flagged as the default
	 * docset.
	 */
	private final String m_defaultDocsetName;
	/**
	 * Set only for docsets that are not queue-bound; for a queue-bound docset it stays null.
	 */
	private String m_dqlBase;
	/**
	 * refreshContent only ever sets these flags to true; nothing in this class clears them.
	 */
	private boolean m_isQueueBoundDocset, m_isDefaultDocset;
	private DfcContentId m_docsetId;
	/**
	 * Placeholder for instances built from an id until refreshContent reads the real name.
	 */
	private String m_docsetName = "UNDEFINED";
	private Language m_docsetLanguage;
	private static final String PATH_SEPARATOR = "/";
	/**
	 * True when built from a name: refreshContent then looks the docset up by path, and toString
	 * prints "name/?" instead of "?/id".
	 */
	private final boolean m_unreadObjectHasName;
	private boolean m_objectRead;
	/**
	 * Cached scheduling properties, rebuilt by getSchedulingProperties whenever they are null or
	 * stale.
	 */
	private DfcDocsetSchedulingProperties m_schedProp;

	/**
	 * Volatile so that unsynchronized readers in other threads see the latest request.
	 */
	private volatile boolean m_forceRun;
	private volatile boolean m_forceStop;
	private final Object m_forceLock = new Object();

	/**
	 * Built by name; the object id is resolved by the first refreshContent.
	 */
	DfcDocsetData(String strDocsetName, DfcContentFactory dfcContentFactory,
			CISProperties properties)
	{

		this(true, dfcContentFactory, properties);
		m_docsetName = strDocsetName;
	}

	/**
	 * Built by id; the name is resolved by the first refreshContent.
	 */
	DfcDocsetData(DfcContentId docsetId, DfcContentFactory dfcContentFactory,
			CISProperties properties)
	{

		this(false, dfcContentFactory, properties);
		m_docsetId = docsetId;
	}

	/** Shared initialization for the other constructors */
	private DfcDocsetData(boolean unreadObjectHasName,
			DfcContentFactory dfcContentFactory, CISProperties properties)
	{

		super(dfcContentFactory, properties);
		m_unreadObjectHasName = unreadObjectHasName;
		m_defaultDocsetName = ServerProperty.DEFAULT_DOCSET_NAME
				.getValue(m_properties);
	}

	@Override
	public synchronized void refreshContent(ContentSession session)
			throws ContentException
	{
		// Marked stale before the read, so the next getSchedulingProperties rebuilds them even if
		// this refresh then fails.
		if (m_schedProp != null && !m_schedProp.isStale())
			m_schedProp.setIsStale();

		try
		{
			IDocset docset;
			if (m_unreadObjectHasName)
			{
				// The path is <root>/DocumentSets/<name>; a missing object is a plain
				// ContentException, not a stale one.
				docset = (IDocset) DfcContentSession.extractIDfSession(session)
						.getObjectByPath(
								getDocsetAdminPath(m_dfcContentFactory) + PATH_SEPARATOR
										+ m_docsetName);
				if (docset == null)
					throw new ContentException("Docset " + m_docsetName
							+ " not found.");
				m_docsetId = new DfcContentId(docset.getObjectId());
			}
			else
			{
				docset = (IDocset) DfcContentSession.extractIDfSession(session)
						.getObject(m_docsetId.getIDfId());
				m_docsetName = docset.getObjectName();
			}
			m_docsetLanguage = DfcLanguage.getLanguage(docset);
			Logger.logInfo(this,
					"Read docset from repository: id=" + m_docsetId + "/name="
							+ m_docsetName + "/lang=" + m_docsetLanguage);

			// Assert we have zero or one queue-bound docset
			assert (!m_isQueueBoundDocset || !docset.getQueueBound()) : "Found more than one queue bound docset "
					+ m_docsetId + '/' + m_docsetName;

			// Case: queue-bound docset
			if (docset.getQueueBound())
			{
				m_isQueueBoundDocset = true;
			}
			else
			{
				// Case: default docset
				if (m_defaultDocsetName.equals(m_docsetName))
					m_isDefaultDocset = true;

				// Case: "normal" docset
				m_dqlBase = getDocsetQueryAsString(docset);
				if (m_dqlBase == null)
					throw new ContentException("Docset " + this
							+ " has not a valid DQL.");
			}
			// Reached only after every field above is set; if an exception is thrown first, an
			// instance never read before stays unread.
			m_objectRead = true;
		}
		catch (DfIdNotFoundException e)
		{
			// The id no longer resolves, so callers get StaleContentException and can tell a
			// vanished docset from other server errors.
			throw new StaleContentException("cannot fetch docset object", e);
		}
		catch (DfException dfe)
		{
			throw new ContentException(dfe);
		}

		// Configuration listeners are notified only after a successful read, outside the try
		// block.
		if (m_docsetConfiguration != null)
			notifyRefresh(m_docsetConfiguration);
	}

	@Override
	public synchronized boolean isQueueBoundDocset() throws ContentException
	{
		checkFetched();
		return m_isQueueBoundDocset;
	}

	@Override
	public synchronized boolean isDefaultDocset() throws ContentException
	{
		checkFetched();
		return m_isDefaultDocset;
	}

	@Override
	public synchronized ContentIterator<DocHandle> getDocHandles(
			ContentSession session) throws ContentException
	{
		try
		{
			checkFetched();

			// This may build the scheduling properties for this session if none are cached or the
			// cache is stale.
			final ExecutionMode mode = getSchedulingProperties(session)
					.getExecutionMode();
			final String dqlQuery = buildDfcDocsetQuery(new String[] { m_dqlBase },
					m_docsetId.toString(), mode);

			final DfQuery query = new DfQuery(dqlQuery);
			final String docsetName = getName();

			if (Logger.isDebugEnabled(this))
				Logger.logDebug(this, "Creating iterator using DQL: " + dqlQuery);
			final IDfCollection collection = query.execute(DfcContentSession
					.extractIDfSession(session), 3);

			// Create factory and build iteration object
			final DocsetConfiguration configuration;
			// If reading the configuration fails, the open query collection is closed before
			// rethrowing so it is not left open; a close failure is only logged, so the original
			// exception is what propagates.
			try
			{
				configuration = readDocsetConfiguration(session);
			}
			catch (ContentException e)
			{
				try
				{
					collection.close();
				}
				catch (DfException closeEx)
				{
					Logger.logWarn(this, "Cannot close docset query collection");
				}
				throw e;
			}
			final DatedDocHandleFactory factory = new DfcAbstractDocsetData.DatedDocHandleFactory(
					docsetName, configuration, m_docsetLanguage);

			// From here the iterator holds the collection and is the one that reads it.
			return new DfcIterator<DocHandle>(collection, factory);
		}
		catch (DfException dfe)
		{
			throw new ContentException(dfe);
		}
	}

	@Override
	public synchronized String getName() throws ContentException
	{
		checkFetched();
		return m_docsetName;
	}

	@Override
	public String getTypeId()
	{
		return "repo";
	}

	@Override
	public synchronized DfcDocsetSchedulingProperties getSchedulingProperties(
			ContentSession session) throws ContentException
	{
		// If data are available and not stale, just return them
		if (m_schedProp != null && !m_schedProp.isStale())
			return m_schedProp;

		checkFetched();
		// Built only after checkFetched passes, so scheduling properties always come from a docset
		// that has been read.
		m_schedProp = new DfcDocsetSchedulingProperties(this, session,
				m_dfcContentFactory);
		return m_schedProp;
	}

	@Override
	public synchronized DfcContentId getId() throws ContentException
	{
		checkFetched();
		return m_docsetId;
	}

	@Override
	public void forceSingleRun()
	{
		// The force flags can be set from other threads during a run. The forced-run flag shares
		// m_forceLock with getForcedRun, so a request is not lost while it is read and cleared.
		synchronized (m_forceLock)
		{
			m_forceRun = true;
		}
	}

	@Override
	public void setForceStop(boolean forceStop)
	{
		// A single volatile write; unlike the run flag, there is no read-and-clear step to guard.
		m_forceStop = forceStop;
	}

	@Override
	public boolean getForcedRun(boolean clearStatus)
	{
		// With clearStatus true, a pending request returns true and the flag becomes false; with
		// clearStatus false, the flag keeps its value.
		synchronized (m_forceLock)
		{
			final boolean temp = m_forceRun;
			m_forceRun &= (!clearStatus);
			return temp;
		}
	}

	@Override
	public boolean getForcedStop()
	{
		return m_forceStop;
	}

	private void checkFetched() throws ContentException
	{
		// Guards every accessor that depends on data set by refreshContent.
		if (!m_objectRead)
			throw new ContentUnavailableException("repository object not fetched");
	}

	/**
	 * Get the XML docset definition and return its DQL.
	 */
	private static String getDocsetQueryAsString(IDocset oDocset)
			throws DfException
	{
		String strQuery = null;

		final String strQueryType = oDocset.getQueryType();
		// Smartlist docsets keep their query in a content file that the query manager opens and
		// turns into DQL; other types store the DQL directly.
		if (strQueryType.equals("smartlist"))
		{
			IDfClientX clientX = new DfClientX();
			IDfQueryMgr queryMgr = clientX.getQueryMgr();

			queryMgr.initialize(oDocset.getSession());

			getDocsetQuery(oDocset, queryMgr);
			strQuery = queryMgr.getDQL();
		}
		else
		{
			strQuery = oDocset.getQuery();
		}

		if (strQuery == null)
		{
			throw new DfException("No query found for DocSet "
					+ oDocset.getObjectName() + " id=" + oDocset.getObjectId());
		}

		// The only check on the query text is a case-insensitive "from" substring, so "select
		// r_object_id" alone is rejected.
		if (!strQuery.toLowerCase(Locale.ENGLISH).contains("from"))
		{
			throw new DfException("Invalid query for DocSet "
					+ oDocset.getObjectName() + " id=" + oDocset.getObjectId()
					+ " (" + strQuery + ")");
		}

		return strQuery;
	}

	private static void getDocsetQuery(IDocset oSourceDocset,
			IDfQueryMgr oTargetQueryMgr) throws DfException
	{
		// Clears any state left in the query manager before the query file is opened.
		oTargetQueryMgr.removeAll();
		oTargetQueryMgr.removeAllLocations();
		oTargetQueryMgr.removeAllDisplayAttrs();
		oTargetQueryMgr.removeAllSortAttrs();

		String strQueryType = oSourceDocset.getQueryType();

		if (strQueryType.equals("smartlist"))
		{
			// A smartlist docset may have no content file. Create an empty one so
			// that getFile() does not fail; the resulting query is invalid, but the
			// docset can then be edited in DA and a new query set on it.
			if (oSourceDocset.getPageCount() == 0)
			{
				Logger
						.logError(
								DfcDocsetData.class,
								"Docset "
										+ oSourceDocset.getObjectName()
										+ '/'
										+ oSourceDocset.getObjectId()
										+ " has no content file. Creating an empty one so docset can be edited in DA and a new query set on it. As is, docset has an invalid query, which is expected.");
				// This writes and saves the docset in the repository, so reading a smartlist
				// docset can change it.
				oSourceDocset.setContent(new ByteArrayOutputStream());
				oSourceDocset.save();
			}

			String strQueryFile = oSourceDocset.getFile(null);

			// A failed open is raised as a DfException, which getDocsetQueryAsString passes on to
			// refreshContent.
			boolean fSuccess = oTargetQueryMgr.open(strQueryFile);
			if (!fSuccess)
			{
				throw new DfException(2820);
			}
		}
		else
		{
			throw new DfException(2820);
		}
	}

	/**
	 * Returns all docsets found in the docset admin folder.
	 */
	static ContentIterator<DocSetExecution> getAllDocsets(ContentSession session,
			DfcContentFactory dfcContentFactory, CISProperties properties)
			throws ContentException
	{

		final IDfSession sess = DfcContentSession.extractIDfSession(session);
		try
		{
			final String docsetAdminPath = getDocsetAdminPath(dfcContentFactory);
			final IDfFolder docsetFolder = sess.getFolderByPath(docsetAdminPath);
			// A missing admin folder gives an empty iterator instead of an error.
			if (docsetFolder == null)
			{
				Logger.logWarn(DfcDocsetData.class, "Folder " + docsetAdminPath
						+ " not found, assuming docbase not yet enabled.");
				return ContentIterator.EMPTY_ITERATOR;
			}
			// Only object ids are fetched; each row becomes an unread DfcDocsetData that needs
			// refreshContent before most accessors work.
			final IDfCollection docsetIds = docsetFolder.getContents("r_object_id");
			final ContentIteratorObjectFactory<DocSetExecution> factory = new DocSetFactory(
					dfcContentFactory, properties);
			return new DfcIterator<DocSetExecution>(docsetIds, factory);
		}
		catch (DfException dfe)
		{
			throw new ContentException(dfe);
		}
	}

	@Override
	public synchronized String toString()
	{
		// Before a read, only the known identity is shown, because the flags and DQL are not set
		// yet.
		if (m_objectRead)
		{
			String s;
			if (m_isQueueBoundDocset)
				s = "Queue bound docset";
			else if (m_isDefaultDocset)
				s = "Default docset";
			else
				s = "DQL: " + m_dqlBase;

			return m_docsetName + '/' + m_docsetId + ", " + s;
		}
		return "UNREAD "
				+ (m_unreadObjectHasName ? (m_docsetName + "/?")
						: ("?/" + m_docsetId));
	}

	// Gives the docset folder path under the admin root
	private static String getDocsetAdminPath(
			DfcContentFactory contentFactory) throws ContentException
	{
		try
		{
			// Gives <root>/DocumentSets, the folder that both the lookup by name and getAllDocsets
			// use.
			return contentFactory.getConfigurationMgr().getRootAdminPath() + '/'
					+ "DocumentSets";
		}
		catch (CiException e)
		{
			throw new ContentException(e);
		}
	}

	@Override
	public TaxonomySelection getTaxonomySelection(ContentSession session)
			throws ContentException
	{
		// Not synchronized itself; getSchedulingProperties takes the object lock when it builds or
		// returns the cached properties.
		final DfcDocsetSchedulingProperties props = getSchedulingProperties(session);
		final TaxonomySelection taxonomy = props.getTaxonomySelection(session);
		return taxonomy;
	}

	/**
	 * Turns each r_object_id row from the admin folder listing into a DfcDocsetData built by id.
	 */
	private static class DocSetFactory implements
			ContentIteratorObjectFactory<DocSetExecution>
	{
		private final DfcContentFactory m_contentFactory;
		private final CISProperties m_properties;

		private DocSetFactory(DfcContentFactory contentFactory,
				CISProperties properties)
		{
			super();
			m_contentFactory = contentFactory;
			m_properties = properties;
		}

		@Override
		public DfcDocsetData createIteratedObject(Map<String, String> attributes)
		{
			final String id = attributes.get("r_object_id");
			final DfcContentId contentId = m_contentFactory.createContentId(id);
			return new DfcDocsetData(contentId, m_contentFactory, m_properties);
		}

		@Override
		public Collection<String> getRequiredAttributes()
		{
			// Only the object id is needed, since every other field is loaded later by
			// refreshContent.
			return Collections.singleton("r_object_id");
		}
	};
}
