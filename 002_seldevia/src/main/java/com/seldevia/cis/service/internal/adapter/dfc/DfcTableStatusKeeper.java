package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.docstatus.StatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implementation of the {@link StatusKeeper} interface backed by a docbase table.
 */
class DfcTableStatusKeeper implements StatusKeeper
{

    /** Name of the table storing indexed documents status. */
    static final String TABLE_SQL_NAME = "dm_docstatus";

    /** Name of the table storing indexed documents status for DQL use. */
    static final String TABLE_DQL_NAME = "dm_dbo." + TABLE_SQL_NAME;

    /** Column to store document id in the table. */
    static final String TABLE_OBJECT_ID = "st_object_id";

    /** Column to store docset id in the table. */
    static final String TABLE_DOCSET_ID = "st_docset_id";

    /** Column to store the execution mode in the table. */
    static final String TABLE_MODE = "st_mode";

    /** Column to store document last modified date in the table. */
    static final String TABLE_LAST_MODIFIED = "st_last_modified";

    /** Column to store row insertion date in the table. */
    static final String TABLE_DATE = "st_date";

    /** Pattern of DQL query to determine if (document, docset) is up-to-date. */
    private static final String IS_UP_TO_DATE_PATTERN = String.format(
            "SELECT %s FROM %s WHERE %s='%s' AND %s='%s' AND %s=%s AND %s=DATE('%s utc')", TABLE_OBJECT_ID, TABLE_DQL_NAME, TABLE_OBJECT_ID, "%s",
            TABLE_DOCSET_ID, "%s", TABLE_MODE, "%d", TABLE_LAST_MODIFIED, "%s");

    /** Pattern of DQL query to set (document, docset) up-to-date. */
    private static final String SET_UP_TO_DATE_PATTERN = String.format(
            "INSERT INTO %s (%s,%s,%s,%s,%s) VALUES ('%s','%s',%s,DATE('%s utc'),DATE('%s utc'))", TABLE_DQL_NAME, TABLE_OBJECT_ID,
            TABLE_DOCSET_ID, TABLE_MODE, TABLE_LAST_MODIFIED, TABLE_DATE, "%s", "%s", "%d", "%s", "%s");

    /** Pattern of DQL query to set document stale (any docsets). */
    private static final String SET_STALE_DOCUMENT_PATTERN = String.format("DELETE FROM %s WHERE %s='%s' AND %s=%s", TABLE_DQL_NAME,
            TABLE_OBJECT_ID, "%s", TABLE_MODE, "%d");

    /** Pattern to set stale all (document, docset) in a docset. */
    private static final String SET_STALE_DOCSET_PATTERN = String.format(
            "DELETE FROM %s WHERE %s=%s AND %s IN (SELECT %s FROM %s WHERE %s='%s' AND %s=%s)", TABLE_DQL_NAME, TABLE_MODE, "%d",
            TABLE_OBJECT_ID, TABLE_OBJECT_ID, TABLE_DQL_NAME, TABLE_DOCSET_ID, "%s", TABLE_MODE, "%d");

    /** Pattern of DQL query to set stale a (document, docset). */
    private static final String SET_STALE_DOCUMENT_DOCSET_PATTERN = String.format("DELETE FROM %s WHERE %s='%s' AND %s='%s' AND %s=%s",
            TABLE_DQL_NAME, TABLE_OBJECT_ID, "%s", TABLE_DOCSET_ID, "%s", TABLE_MODE, "%d");

    /** Pattern of DQL query to set stale all (document, docset)s. */
    private static final String SET_STALE_ALL_PATTERN = String.format("DELETE FROM %s", TABLE_DQL_NAME);

    /** DQL query pattern to update the last modified date of all (document, docset) tuples with a given document id
     * that are still recorded with the previous last modified date.
     */
    private static final String UPDATE_OTHER_DOCSETS_PATTERN = String.format("UPDATE %s SET %s=DATE('%s utc') WHERE %s='%s' AND %s=DATE('%s utc')",
            TABLE_DQL_NAME, TABLE_LAST_MODIFIED, "%s", TABLE_OBJECT_ID, "%s", TABLE_LAST_MODIFIED, "%s");

    /** Time interval at which each batched flusher queries the docbase. */
    public static final long FLUSH_DELAY = 60000L;

    private final DfcContentSessionFactory m_sessionFactory;

    /** List of queries to be flushed. */
    private final List<String> m_batchedQueries;

    private final DateFormat m_format;

    /** Runner of the batch requests. */
    private final FlushRunner m_batchRunner;

    /**
     * Created here but started only by initialize.
     */
    private final Thread m_batchThread;

    /**
     * Creates a status keeper using the given session factory.
     */
    DfcTableStatusKeeper(DfcContentSessionFactory sessionFactory)
    {
        m_sessionFactory = sessionFactory;
        m_batchedQueries = new LinkedList();

        // use the DFC preferences date format, in UTC
        DfPreferences preferences = DfPreferences.getInstance();
        // Dates are formatted in UTC because every DQL pattern wraps them as DATE('... utc'). The
        // format and that suffix must agree.
        m_format = new SimpleDateFormat(preferences.getDateFormat());
        m_format.setTimeZone(TimeZone.getTimeZone("UTC"));

        m_batchRunner = new FlushRunner();
        m_batchThread = new Thread(m_batchRunner, "Table status keeper timer");
    }

    String getDocbase()
    {
        return m_sessionFactory.getDocbase();
    }

    void initialize()
    {
        // initialize must run once. m_run is set before the thread starts so the runner loop is
        // entered.
        assert !m_batchRunner.m_run;
        m_batchRunner.m_run = true;
        m_batchThread.start();
    }

    void deInitialize()
    {
        // Stop the batcher
        synchronized (m_batchRunner)
        {
            assert m_batchRunner.m_run;
            m_batchRunner.m_run = false;
            // Notify only while the runner waits. A runner that is mid-flush sees m_run false when
            // it loops back.
            if (m_batchRunner.m_sleep)
            {
                m_batchRunner.notify();
            }
        }

        try
        {
            m_batchThread.join();
        }
        catch (InterruptedException e)
        {
            Logger.logError(this, e);
        }
    }

    /** {@inheritDoc} */
    public boolean isUpToDate(String docId, String docsetId, long lastModified, ExecutionMode mode) throws ContentException
    {
        // Flush the pending queries first
        runExecQueries(true /*flush*/);

        // Format date to canonic format
        String lastModifiedValue = m_format.format(new Date(lastModified));
        // The date is formatted exactly as setUpToDate stores it, so the equality on the
        // last-modified column can match. Pending queries were flushed first, so queued inserts
        // are visible.
        String dql = String.format(IS_UP_TO_DATE_PATTERN, escapeDql(docId), escapeDql(docsetId), mode.getExecutionCode(), lastModifiedValue);

        DfcContentSession contentSession = m_sessionFactory.createSession();
        try
        {
            IDfSession session = contentSession.getIDfSession();
            IDfQuery query = new DfQuery(dql);
            IDfCollection collection = query.execute(session, IDfQuery.DF_READ_QUERY);
            try
            {
                // Up to date if at least one row matches.
                return collection.next();
            }
            finally
            {
                collection.close();
            }
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
        finally
        {
            contentSession.release();
        }
    }

    /** {@inheritDoc} */
    public void setUpToDate(String docId, String docsetId, long lastModified, long previousLastModified, ExecutionMode mode)
            throws ContentException
    {
        // Queued without flushing, in this order: delete the existing row, insert a fresh one,
        // then move rows still at previousLastModified to the new date. Deleting first keeps the
        // pair at a single row. The update filters only on document id and date, so it touches
        // every docset and mode of that document.
        int modeCode = mode.getExecutionCode();
        String date = m_format.format(new Date());
        String lastModifiedValue = m_format.format(new Date(lastModified));
        String previousLastModifiedValue = m_format.format(new Date(previousLastModified));

        String delete = String.format(SET_STALE_DOCUMENT_DOCSET_PATTERN, escapeDql(docId), escapeDql(docsetId), modeCode);
        String insert = String.format(SET_UP_TO_DATE_PATTERN, escapeDql(docId), escapeDql(docsetId), modeCode, lastModifiedValue, date);
        String updateOther = String.format(UPDATE_OTHER_DOCSETS_PATTERN, lastModifiedValue, escapeDql(docId), previousLastModifiedValue);

        runExecQueries(false, delete, insert, updateOther);
    }

    /** {@inheritDoc} */
    public void setStaleDocument(String docId, ExecutionMode mode) throws ContentException
    {
        int modeCode = mode.getExecutionCode();
        // Removes this document's rows for all docsets in this mode, flushed at once.
        String dql = String.format(SET_STALE_DOCUMENT_PATTERN, escapeDql(docId), modeCode);
        runExecQueries(true /*flush*/, dql);
    }

    /** {@inheritDoc} */
    public Set<String> setStaleDocset(String docsetId, ExecutionMode mode) throws ContentException
    {
        // Flush the pending queries first
        runExecQueries(true /*flush*/);

        // Get document list
        Set<String> docIds = new HashSet();
        // The select filters only by docset, so ids recorded in any mode are returned.
        DfcContentSession contentSession = m_sessionFactory.createSession();
        try
        {
            IDfSession session = contentSession.getIDfSession();
            IDfQuery select = new DfQuery(String.format("SELECT %s FROM %s WHERE %s='%s'", TABLE_OBJECT_ID, TABLE_DQL_NAME, TABLE_DOCSET_ID,
                    escapeDql(docsetId)));
            IDfCollection collection = select.execute(session, IDfQuery.DF_READ_QUERY);
            try
            {
                while (collection.next())
                {
                    docIds.add(collection.getString(TABLE_OBJECT_ID));
                }
            }
            finally
            {
                collection.close();
            }
        }
        catch (DfException e)
        {
            throw new ContentException(e);
        }
        finally
        {
            contentSession.release();
        }

        // Delete some entries
        int modeCode = mode.getExecutionCode();
        // The mode is passed twice, once for the outer DELETE and once for the subquery. Every row
        // in this mode of a document in the docset is removed, including its rows for other
        // docsets.
        String dql = String.format(SET_STALE_DOCSET_PATTERN, modeCode, escapeDql(docsetId), modeCode);
        runExecQueries(true /*flush*/, dql);

        return docIds;
    }

    /** {@inheritDoc} */
    public void setStaleTaxocat(String taxocatId, boolean recursive, ExecutionMode mode) throws ContentException
    {
        // Always throws; this keeper does not support taxonomy categories.
        throw new ContentException("Unsupported and unexpected method call. Please verify that CIS dar is correctly deployed.");
    }

    /** {@inheritDoc} */
    public void setStaleAll() throws ContentException
    {
        runExecQueries(true /*flush*/, SET_STALE_ALL_PATTERN);
    }

    /**
     * Escapes single quotes for use inside a DQL string literal.
     */
    private static String escapeDql(String value)
    {
        // Doubles single quotes, so O'Brien becomes O''Brien. null stays null, which String.format
        // then writes as the text "null".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Queues several queries and optionally executes all queued queries in one session.
     *
     * @param flush Whether the queries have to be flushed to the repository immediately.
     * @param dql Queries to add to the queue.
     * @throws ContentException Invalid query, database error, etc.
     */
    private void runExecQueries(boolean flush, String... dql) throws ContentException
    {
        // The whole queue-and-flush step holds this lock, so callers and the flush runner never
        // interleave and flushes run one at a time.
        synchronized (this)
        {
            // Add queries to batch queue
            m_batchedQueries.addAll(Arrays.asList(dql));
            // With nothing queued and nothing added, no session is opened.
            if (m_batchedQueries.isEmpty())
            {
                return;
            }
            if (flush)
            {
                // Open session
                DfcContentSession contentSession = m_sessionFactory.createSession();
                try
                {
                    IDfSession session = contentSession.getIDfSession();
                    for (String q : m_batchedQueries)
                    {
                        IDfQuery query = new DfQuery(q);
                        // DF_EXEC_QUERY, since the queued statements are INSERT, UPDATE and
                        // DELETE.
                        IDfCollection collection = query.execute(session, IDfQuery.DF_EXEC_QUERY);
                        collection.close();
                    }
                }
                catch (DfException e)
                {
                    // On failure the queue is not cleared, so every queued query, including the
                    // one that failed, runs again at the next flush.
                    throw new ContentException(e);
                }
                finally
                {
                    contentSession.release();
                }
                // Cleared only after every query ran.
                m_batchedQueries.clear();
            }
        }
    }

    /**
     * Runner to execute the batched queries.
     */
    private class FlushRunner implements Runnable
    {
        /** Whether the runner is actually running. */
        private volatile boolean m_run;

        /** Whether the runner is still running or asleep. */
        private volatile boolean m_sleep;

        /** {@inheritDoc} */
        public void run()
        {
            // Flushes every FLUSH_DELAY (60 seconds), so queued setUpToDate queries reach the
            // table even without further calls.
            while (m_run)
            {
                // m_sleep tells deInitialize whether a notify is needed to wake this runner.
                m_sleep = false;
                try
                {
                    runExecQueries(true /*flush*/);
                }
                catch (ContentException e)
                {
                    Logger.logError(DfcTableStatusKeeper.this, e);
                }
                m_sleep = true;
                synchronized (this)
                {
                    try
                    {
                        // Waits on the runner's own monitor, the same object deInitialize
                        // notifies.
                        if (m_run)
                        {
                            wait(FLUSH_DELAY);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt is only logged; the loop keeps going while m_run is true.
                        Logger.logError(DfcTableStatusKeeper.this, e);
                    }
                }
            }
            // Final flush, so queries queued before deInitialize still reach the table.
            try
            {
                runExecQueries(true /*flush*/);
            }
            catch (ContentException e)
            {
                Logger.logError(DfcTableStatusKeeper.this, e);
            }
        }
    }
}
