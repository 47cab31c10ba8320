package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.ContentUnavailableException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.DocSetExecution;
import com.seldevia.cis.service.internal.content.classification.TaxonomySelection;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.util.SortedProperties;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Class implementing a docset with a associated DFC file representation.
 */
class DfcFileDocsetData extends DfcAbstractDocsetData {

	//file suffixes
	/**
	 * The suffix for the configuration property file of a DocsetExecution.
	 */
	static final String SUFFIX_CONF = "_conf.properties";
	/**
	 * Run file of a docset; its path is derived from the conf file path by substituting this
	 * suffix for SUFFIX_CONF.
	 */
	static final String SUFFIX_RUN  = "_run.properties";
	static final String SUFFIX_INFO ="_informational.properties";
	static final String SUFFIX_DELETE = "_delete_info";

	//config properties
	static final String QUERY_PROPERTY    = "docset.query";
	static final String INTERVAL_PROPERTY = "docset.interval";
	static final String LANGUAGE_PROPERTY = "docset.language";
	static final String TYPE_PROPERTY     = "docset.type";
	static final String OWNER_PROPERTY    = "docset.owner";
	static final String SCHEDULABLE_PROPERTY = "docset.schedulable";
	
	
	/** Property that, when true, protects manual edits of the file from being overwritten. */
	static final String USER_LOCKED = "docset.manual.edit.do.not.overwrite";
	
	
	//run properties
	static final String END_DATE_RUN_PROPERTY        = "docset.run.end.date";
	static final String PROCESSED_COUNT_RUN_PROPERTY = "docset.run.processed.count";
	static final String ESTIMATED_COUNT_RUN_PROPERTY = "docset.run.estimated.count";
	static final String STATUS_RUN_PROPERTY          = "docset.run.status";

	//limit according to the docsets string constraints
	static final int DOCSET_NAME_MAX_LENGTH = 30;

	static final String CONF_COMMENTS      =
		"Auto generated file.\n"                                                 +
        "MODIFY IT AT YOUR OWN RISK\n"                                           +
        "\n"                                                                     +
        "Interval time is in seconds.\n"                                         +
        "Don't forget to set the property " + USER_LOCKED + " to true\n" + 
        "to save your changes";

	static final String RUN_COMMENTS =
        " Auto generated file by docset execution.\n" +
        " DO NOT MODIFY";
	
	/**
	 * Used both to write and to parse the run end date (day before month, 24-hour clock); run
	 * files written in another pattern fail to parse and fall back to the epoch.
	 */
	static final String DATE_PATTERN = "HH:mm:ss dd/MM/yyyy";
	
	private String[] m_dqlBases;

	private Language m_docsetLanguage;

	private boolean m_objectRead = false;

	/**
	 * The ContentId represents the file name of the configuration file for the
	 * docset.  This value is used in the DQL query for the docset and acts as
	 * a unique identifier for the docset.
	 */
	private final DfcFileContentId m_docsetId;

	private DfcFileDocsetSchedulingProperties m_schedProp;

	/**
	 *  Indicate whether m_schedProp is current. Tells whether reading the
	 *  file has been done.
	 */
	private boolean m_schedPropAreCurrent;

	//might be read and written in different threads.
	private volatile boolean m_forceRun;
	private volatile boolean m_forceStop;
	private final Object m_forceRunLock = new Object();
	private final File m_docsetFileConf;
	private final File m_docsetFileRun;

	/**
	 * Create a docset definition based on an existing docset file.
	 * The file is the one with suffix CONF,
	 * the corresponding run file is derived from the CONF file name.
	 *
	 * @param id Content id that correspond to the docset
	 * @param dfcContentFactory Content factory
	 * @param cisProperties Internal configuration properties
	 * @throws ContentException if the configuration file does not exist
	 */
	DfcFileDocsetData(final DfcFileContentId id,
					  final DfcContentFactory dfcContentFactory,
					  final CISProperties cisProperties)
		throws ContentException
	{
		super(dfcContentFactory, cisProperties);
		assert cisProperties  != null;
		m_docsetId      = id;

		final File fileConf = id.getFile();
		if (!fileConf.exists())
		{
			throw new ContentException("Can't create a file docset with file: "+fileConf);
		}
		m_docsetFileConf = fileConf;
		// Every occurrence of SUFFIX_CONF in the absolute path is replaced, e.g.
		// /d/abc_conf.properties gives /d/abc_run.properties.
		m_docsetFileRun  = new File(fileConf.getAbsolutePath().replace(SUFFIX_CONF, SUFFIX_RUN));
	}


	// __________________________________________________________________
	// ContentData interface
	/**
	 * Read the configuration file properties and take them into account.
	 * @throws ContentException When the file cannot be read or defines no DQL
	 */
	public synchronized void refreshContent(final ContentSession session)
		throws ContentException
	{
		// Invalidate previously handed out scheduling properties.
		if (m_schedPropAreCurrent)
		{
			// Holders of the previous instance get IllegalStateException from its checked
			// accessors from now on; the next getSchedulingProperties call re-reads both files.
			m_schedPropAreCurrent = false;
			m_schedProp.setIsStale();
		}
		final Properties properties = readConfProperties();
		// Example: docset.query, docset.query.0 and docset.query.2 yield two DQLs; numbering stops
		// at the missing docset.query.1.
		final String[] dqlBases = getDqlBases(properties);
		if (dqlBases == null)
		{
			throw new ContentException("Docset " + this + " has not a valid DQL.");
		}
		// From here on checkFetched passes and toString shows the DQLs.
		m_objectRead = true;
		m_docsetLanguage      = Language.parseLanguage(properties.getProperty(LANGUAGE_PROPERTY));
		m_dqlBases = dqlBases;
		setDocsetConfiguration(session);
	}

	/**
	 * Get all the DQLs the file Docset defines: the unsuffixed query property
	 * followed by the numbered ones, starting at 0, until the first missing number.
	 * @param properties The configuration properties
	 * @return All the DQLs in the docset, or null if no DQL is defined.
	 */
	private String[] getDqlBases(final Properties properties)
	{
		final List<String> list = new ArrayList<String>();
		final String noSuffix = properties.getProperty(QUERY_PROPERTY);
		if (noSuffix != null)
		{
			list.add(noSuffix);
		}
		// Numbered keys start at 0; a gap ends the scan, so later numbers are ignored.
		int suffixCounter = 0;
		String key = QUERY_PROPERTY + "." + suffixCounter;
		while (properties.getProperty(key) != null)
		{
			list.add(properties.getProperty(key));
			suffixCounter++;
			key = QUERY_PROPERTY + "." + suffixCounter;
		}
		if (list.isEmpty())
		{
			return null;
		}
		return list.toArray(new String[list.size()]);
	}

	/** In a file docset, always return <code>false</code> */
	public boolean isQueueBoundDocset()
	{
		return false;
	}

	// Since we don't create it, we can't know if
	// it's the default docset, so always return false.
	public boolean isDefaultDocset()
	{
		return false;
	}

	// __________________________________________________________________
	// DocsetData interface

	/**
	 * Get DocHandles according DqlBases, DocsetConfiguration, and DocsetLanguage
	 */
	public synchronized DfcIterator<DocHandle> getDocHandles(final ContentSession session)
		throws ContentException
	{
		try
		{
			checkFetched();
			// Same lock as this method, so re-entry is fine; may create and cache a fresh
			// scheduling instance.
			final ExecutionMode mode = getSchedulingProperties(session).getExecutionMode();
			// The docset id (the conf file name) is passed as the docset identifier of the query.
			final String dqlQuery = buildDfcDocsetQuery(m_dqlBases, m_docsetId.toString(), mode);

			final DfQuery query = new DfQuery(dqlQuery);
			final String docsetName = getName();

			if (Logger.isDebugEnabled(this))
			{
				Logger.logDebug(this, "Creating iterator using DQL: " +
					dqlQuery);
			}

			// Refreshed before the query runs and the factory captures m_docsetConfiguration, so
			// handles use the current configuration and a failure leaves no collection open.
			setDocsetConfiguration(session);
			final IDfCollection collection =
				query.execute(DfcContentSession.extractIDfSession(session), 0);
			final DatedDocHandleFactory factory = new DatedDocHandleFactory(
				docsetName, m_docsetConfiguration, m_docsetLanguage);
			return new DfcIterator<DocHandle>(collection, factory);
		}
		catch (final DfException dfe)
		{
			throw new ContentException(dfe);
		}
	}


	/** @return The base part of the filename of this docset. */
	public String getName()
	{
		return m_docsetId.getBaseName();
	}

	/**  @return "file" */
	public String getTypeId()
	{
		return "file";
	}

	/**
	 * Get scheduling properties.
	 * Reuses the current instance if still valid, otherwise reads the files
	 * into a new instance.
	 */
	public synchronized DfcFileDocsetSchedulingProperties getSchedulingProperties(final ContentSession session)
		throws ContentException
	{
		if (m_schedPropAreCurrent)
		{
			return m_schedProp;
		}

		checkFetched();
		m_schedProp = new DfcFileDocsetSchedulingProperties(this, m_docsetId);
		m_schedPropAreCurrent = true;
		return m_schedProp;
	}

	public DfcFileContentId getId()
	{
		return m_docsetId;
	}

	/**
	 * Request a single run of this docset.
	 */
	public void forceSingleRun()
	{
		synchronized (m_forceRunLock)
		{
			m_forceRun = true;
		}
	}

	/**
	 * Stop execution after current iteration quit
	 */
	public void setForceStop(final boolean stop)
	{
		m_forceStop = stop;
	}

	/**
	 * Accessor for the forced run flag.
	 * @param reset indicates if the flag is to be reset when read
	 * @return forced run flag value
	 */
	public boolean getForcedRun(final boolean reset)
	{
		synchronized (m_forceRunLock)
		{
			final boolean temp = m_forceRun;
			// Clears the flag only when reset is true; otherwise leaves it as read.
			m_forceRun &= !reset;
			return temp;
		}
	}

	public boolean getForcedStop()
	{
		return m_forceStop;
	}


	/**
	 * Returns current DocsetConfiguration.
	 */
	public synchronized DocsetConfiguration getDocsetConfiguration()
		throws ContentException
	{
		checkFetched();
		return m_docsetConfiguration;
	}

	// __________________________________________________________________
	// Internal methods

	private void checkFetched()
		throws ContentException
	{
		// Every accessor needing file content fails until refreshContent has run once.
		if (!m_objectRead)
		{
			throw new ContentUnavailableException("repository object not fetched");
		}
	}

	/**
	 * Shows only the ID before the content has been read,
	 * and the ID with the DQLs afterwards.
	 */
	public synchronized String toString()
	{
		if (m_objectRead)
		{
			final String s = "DQL: " + Arrays.toString(m_dqlBases);
			return m_docsetId + ", " + s;
		}
		else
		{
			return "UNREAD  Id: " + m_docsetId;
		}
	}

	Properties readConfProperties()
		throws ContentException
	{
		try
		{
			final Properties propertiesConf = new Properties();
			final InputStream stream = new FileInputStream(m_docsetFileConf);
			try
			{
				propertiesConf.load(stream);
			}
			finally
			{
				stream.close();
			}
			return propertiesConf;
		}
		catch (final IOException e)
		{
			throw new ContentException(e);
		}
	}

	Properties readRunProperties()
		throws ContentException
	{
		final Properties propertiesRW = new SortedProperties();
		try
		{
			// If a run has not yet been executed, this file will not
			// exist.  Create it empty and let the defaults apply.
			if (!m_docsetFileRun.exists())
			{
				// A new empty file is not loaded; validateRunProperties then supplies the
				// defaults. A failed create is only logged.
				if (!m_docsetFileRun.createNewFile())
				{
					Logger.logError(this, "Cannot create file " +  m_docsetFileRun);
				}
			}
			else
			{
				final InputStream stream = new FileInputStream(m_docsetFileRun);
				try
				{
					propertiesRW.load(stream);
				}
				finally
				{
					stream.close();
				}
			}
		}
		catch (final IOException e)
		{
			throw new ContentException(e);
		}
		validateRunProperties(propertiesRW);
		return propertiesRW;
	}

	void storeRunProperties(final Properties properties)
		throws ContentException
	{
		try
		{
			writeProperties(properties, m_docsetFileRun, RUN_COMMENTS);
		}
		catch (final IOException e)
		{
			throw new ContentException(e);
		}
	}

	private void validateRunProperties(final Properties propertiesRW)
	{
		if (propertiesRW.getProperty(END_DATE_RUN_PROPERTY) == null)
		{
			// default to the epoch so the docset is due immediately
			final DateFormat format = new SimpleDateFormat(DATE_PATTERN);
			// With DATE_PATTERN the epoch formats in the default time zone, e.g. "00:00:00
			// 01/01/1970" in UTC, so the computed next start is long past.
			propertiesRW.setProperty(END_DATE_RUN_PROPERTY, format.format(new Date(0)));
		}
		if (propertiesRW.getProperty(PROCESSED_COUNT_RUN_PROPERTY) == null)
		{
			propertiesRW.setProperty(PROCESSED_COUNT_RUN_PROPERTY,"0");
		}
	}

	static void writeProperties(final Properties properties,
								final File file,
								final String comments)
		throws IOException
	{
		// Opening truncates the existing file; a failure while writing leaves it partly written.
		final FileOutputStream stream = new FileOutputStream(file);
		try
		{
			if (comments != null)
			{
				// Comment text uses the platform default charset; it must be flushed before store
				// writes to the same stream, or it would follow the properties.
				final OutputStreamWriter writer = new OutputStreamWriter(stream);
				writer.write("# ");
				for (final char c : comments.toCharArray())
				{
					if (c == '\n')
					{
						// Each newline becomes a line separator plus "# ", so every comment line
						// stays a comment, e.g. RUN_COMMENTS gives two lines starting "#  ".
						writer.write(System.getProperty("line.separator"));
						writer.write("# ");
					}
					else
					{
						writer.write(c);
					}
				}
				writer.write(System.getProperty("line.separator"));
				writer.flush();
			}
			// With null comments store still writes its own date comment line before the entries.
			properties.store(stream, null);
		}
		finally
		{
			stream.close();
		}
	}

	static ContentIterator<DocSetExecution> getAllDocsets(final ContentSession session,
														  final DfcContentFactory dfcContentFactory,
														  final CISProperties cisProperties)
		throws ContentException
	{
		final File dir = ServerProperty.FILE_DOCSET_DIR.getFileValue(cisProperties);
		final File[] array = dir.listFiles(DfcDocSetFilenameFilter.CONF_FILTER);
		// listFiles returns null when the directory is missing or cannot be read.
		if (array == null)
		{
			Logger.logWarn(DfcDocsetData.class, "Cannot list directory of file docsets: " + dir.toString());
			return ContentIterator.EMPTY_ITERATOR;
		}

		if (array.length == 0)
		{
			return ContentIterator.EMPTY_ITERATOR;
		}

		final List<DocSetExecution> listOfDocset = new ArrayList<DocSetExecution>();
		for (final File file : array)
		{
			// A failure for one conf file propagates and aborts the whole listing.
			final ContentId docSetId = dfcContentFactory.createFileContentId(file);
			final DocSetExecution docSetExecution = dfcContentFactory.createDocSetExecutionById(docSetId, session);
			listOfDocset.add(docSetExecution);
		}

		return new DfcListIterator<DocSetExecution>(listOfDocset);
	}

	public TaxonomySelection getTaxonomySelection(final ContentSession session,
			final boolean classificationEnabled,
			final boolean classificationAnnotationEnabled)
			throws ContentException {
		// No taxonomy lookup at all when neither classification option is on.
		if (!(classificationEnabled || classificationAnnotationEnabled))
		{
			return TaxonomySelection.EMPTY_SELECTION;
		}

		// Production taxonomies are used whatever the docset execution mode is.
		final TaxonomySelection selection = m_dfcContentFactory.getAllTaxonomies(ExecutionMode.PRODUCTION);
		if (selection.isEmpty())
		{
			throw new ContentException("No taxonomy found to process docset [" + this + "]");
		}
		return selection;
	}
}
