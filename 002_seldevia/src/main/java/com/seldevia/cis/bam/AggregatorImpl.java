package com.seldevia.cis.bam;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfTime;

import java.sql.SQLException;
import java.util.List;

/**
 * On-demand content auditing implementation. Just a thin layer, the actual
 * work is done in {@link AnnotationAggregator} class.
 */
public class AggregatorImpl
        extends DfSingleDocbaseModule
        implements Aggregator
{
    /**
     * Avoid aggregating annotations with dm_docstatus date up to 1 hour ago.
     */
    private static final long SAFETY_DELAY = 3600000L;

    private JdbcOutput        m_output;

    @Override
    public void aggregateAnnotations(long delay)
            throws DfException, SQLException
    {
        // Zero would make the loop below never advance and make normalizeDate divide by zero.
        if (delay <= 0)
        {
            throw new IllegalArgumentException("delay must be positive");
        }

        IDfSession session = getSession();

        try
        {
            doAggregate(session, delay);
        }
        finally
        {
            // Released even when aggregation or an insert fails.
            releaseSession(session);
        }
    }

    private void doAggregate(IDfSession session, long delay)
            throws DfException, SQLException
    {
        // connectDatabase must have been called first, because findStartDate reads the last stored
        // end time through m_output.
        long start = findStartDate(session, delay);

        if (start < 0)
        {
            // Nothing to aggregate
            return;
        }

        long now = System.currentTimeMillis();
        // Periods ending within the last hour, or later, are left for a later run. The last period
        // processed ends at or before this point.
        now -= SAFETY_DELAY;

        AnnotationAggregator aggregator = new AnnotationAggregator(session);

        // Skip aggregation if there is no new annotation to aggregate. Only
        // checked when the aggregated period is more than 10 times the delay.
        if (now - start > 10 * delay)
        {
            assert now - start > 0;

            // One count over the whole range replaces many empty per-period queries. For example,
            // with a one-hour delay and two days pending, this is 1 query instead of 47. When it
            // returns false nothing is inserted, so the next run checks the same range again.
            if (!aggregator.hasAggregatableAnnotation(start, now))
            {
                return;
            }
        }

        // Periods are half-open, [start, start + delay). Each end is the next start, and the
        // stored end becomes the next run's start through getLastInsertedDate.
        for (; start + delay <= now; start += delay)
        {
            long end = start + delay;

            List<AggregatedAnnotation> annotations = aggregator.aggregate(start,
                                                                          end);

            m_output.insert(annotations);
        }
    }

    @Override
    public void connectDatabase(String driver,
                                String url,
                                String user,
                                String password,
                                String table)
            throws SQLException, ClassNotFoundException
    {
        m_output = new JdbcOutput(driver, url, user, password, table);
    }

    @Override
    public void insert(AggregatedAnnotation annotation)
            throws SQLException
    {
        if (m_output == null)
        {
            throw new SQLException("database connection not open");
        }

        m_output.insert(annotation);
    }

    @Override
    public void closeDatabase()
            throws SQLException
    {
        if (m_output != null)
        {
            m_output.close();
        }
    }

    private long findStartDate(IDfSession session, long delay)
            throws DfException, SQLException
    {
        // Try to get the start date from database. If there is something, it
        // must be where to start the aggregation. Otherwise, find min of
        // dm_docstatus.st_date and round it to ensure that the start date is
        // the beginning of the aggregation period.
        long lastBamDate = m_output.getLastInsertedDate();
        // A stored end is reused as is. It lies on the delay grid only if earlier runs used the
        // same delay.
        if (lastBamDate > 0)
        {
            return lastBamDate;
        }

        IDfQuery query = new DfQuery(
                "SELECT MIN (st_date) AS result FROM dm_docstatus");
        IDfCollection collection = query.execute(session,
                                                 IDfQuery.READ_QUERY);

        try
        {
            if (!collection.next())
            {
                return -1;
            }

            IDfTime time = collection.getTime("result");

            // An empty dm_docstatus gives one row with a null date, not zero rows.
            if (time == null || time.isNullDate())
            {
                return -1;
            }

            long date = time.getDate().getTime();

            return normalizeDate(date, delay);
        }
        finally
        {
            collection.close();
        }
    }

    private static long normalizeDate(long date, long delay)
    {
        // Rounds down to a multiple of delay counted from the epoch. For example, 5,400,000 with a
        // delay of 3,600,000 gives 3,600,000. A one-day delay therefore aligns periods to UTC
        // midnight.
        long modulo = date % delay;

        return date - modulo;
    }

}
