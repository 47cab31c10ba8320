package com.seldevia.cis.bam;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfPreferences;
import com.seldevia.fc.common.DfUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This class contains the actual logic of the aggregation computation. It
 * issues DQL query and create the objects that represent aggregated
 * annotations.
 * 
 */
public class AnnotationAggregator
{
    private final IDfSession m_session;
    private final DateFormat m_dateFormat;

    /**
     * The session is borrowed and is never closed here.
     */
    public AnnotationAggregator(IDfSession session)
    {
        m_session = session;

        // The date format that must be used to construct the dates in DQL.
        // This ensures that dates are constructed with the proper timezone.
        DfPreferences preferences = DfPreferences.getInstance();
        // The pattern is the DFC date format and the zone is UTC, matching the ' utc' suffix
        // inside each DQL date(). This way the millisecond bounds reach the server as the same
        // instants.
        m_dateFormat = new SimpleDateFormat(preferences.getDateFormat());
        m_dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Performs the aggregation of annotations. It returns the annotations,
     * aggregated by value and type, that have dm_docstatus between startDate
     * and endDate.
     * 
     * @param startDate
     *            the first day of the aggregated period.
     * @param endDate
     *            the first day of the period that follows the aggregated
     *            period.
     * @return a list of aggregated annotations. This list has one element for
     *         each (value, type) pair found in the period.
     * @throws DfException
     */
    public List<AggregatedAnnotation> aggregate(long startDate, long endDate)
            throws DfException
    {
        String start = m_dateFormat.format(new Date(startDate));
        String end = m_dateFormat.format(new Date(endDate));

        // st_date >= start and < end make the range half-open, so a status row on a boundary is
        // counted in exactly one of two consecutive periods.
        String dql = String.format(
                "SELECT count(ann_object_id) AS result, ann_value, " +
                "ann_type FROM dm_object_annotations,dm_annotation," +
                "dm_docstatus WHERE dm_annotation.ann_id=dm_object_annotations." +
                "ann_id AND ann_object_id=st_object_id AND st_date >= " +
                "date('%s utc') AND st_date <  date('%s utc') " +
                "GROUP BY ann_value, ann_type", start, end);

        IDfQuery query = new DfQuery(dql);

        IDfCollection collection = query.execute(m_session,
                                                 IDfQuery.READ_QUERY);

        List<AggregatedAnnotation> list = new ArrayList<AggregatedAnnotation>();

        try
        {

            // Grouping uses the raw ann_value and decoding happens afterwards, so two raw values
            // that decode to the same text give two separate entries.
            while (collection.next())
            {
                String value = decodeAnnotationValue(collection.getString(
                        "ann_value"));
                int count = collection.getInt("result");
                String type = collection.getString("ann_type");

                // Every entry carries the full period bounds; its hour, day and week labels come
                // from startDate and endDate, not from the rows.
                list.add(new AggregatedAnnotationImpl(value,
                                                      type,
                                                      count,
                                                      startDate,
                                                      endDate));
            }

        }
        finally
        {
            collection.close();
        }

        return list;
    }

    /**
     * Aggregate annotations for a given type and value.
     * 
     * @param value
     *            the value.
     * @param type
     *            the type.
     * @param startDate
     *            lower bound of dm_docstatus dates.
     * @param endDate
     *            strict upper bound of dm_docstatus dates.
     * @return the aggregated annotation, or null if the count is 0.
     * @throws DfException
     */
    public AggregatedAnnotation aggregate(String value,
                                          String type,
                                          long startDate,
                                          long endDate)
            throws DfException
    {
        String start = m_dateFormat.format(new Date(startDate));
        String end = m_dateFormat.format(new Date(endDate));

        String dql = String.format(
                "SELECT count(ann_object_id) AS result FROM " +
                "dm_object_annotations,dm_annotation,dm_docstatus WHERE " +
                "ann_value='%s' AND ann_type='%s' AND " +
                "dm_annotation.ann_id=dm_object_annotations.ann_id AND " +
                "ann_object_id=st_object_id AND st_date >= " +
                "date('%s utc') AND st_date <  date('%s utc')",
                value == null ? null : DfUtil.escapeQuotedString(value),
                type == null ? null : DfUtil.escapeQuotedString(type),
                start,
                end);

        IDfQuery query = new DfQuery(dql);

        IDfCollection collection = query.execute(m_session,
                                                 IDfQuery.READ_QUERY);

        try
        {
            // A count without GROUP BY always returns exactly one row, even when nothing matches,
            // so the result of next() is not checked.
            collection.next();

            int count = collection.getInt("result");

            if (count == 0)
            {
                // Zero matches give null instead of an entry with count 0.
                return null;
            }

            return new AggregatedAnnotationImpl(value,
                                                type,
                                                count,
                                                startDate,
                                                endDate);

        }
        finally
        {
            collection.close();
        }
    }

    /**
     * Check if there are annotations that must be aggregated so that wasted
     * computation can be avoided if there is no annotations. See
     * {@link AggregatorImpl#aggregateAnnotations(long)}.
     * 
     * @param startDate
     *            first day of the period to check.
     * @param endDate
     *            first day of the period that follows the period to check.
     * @return true if and only if at least one aggregatable annotation.
     * @throws DfException
     */
    public boolean hasAggregatableAnnotation(long startDate, long endDate)
            throws DfException
    {
        String start = m_dateFormat.format(new Date(startDate));
        String end = m_dateFormat.format(new Date(endDate));

        // Unlike aggregate, dm_annotation is not joined here, so any object annotation with a
        // status date in range counts.
        String dql = String.format("SELECT count(ann_object_id) AS result FROM " +
                "dm_object_annotations,dm_docstatus WHERE " +
                "ann_object_id=st_object_id AND st_date >= " +
                "date('%s utc') AND st_date <  date('%s utc')", start, end);

        IDfQuery query = new DfQuery(dql);

        IDfCollection collection = query.execute(m_session,
                                                 IDfQuery.READ_QUERY);

        try
        {
            // Same single-row count as above; only the zero test matters.
            collection.next();

            int count = collection.getInt("result");

            return count > 0;

        }
        finally
        {
            collection.close();
        }
    }

    /**
     * Annotation values are in the form type:value. This function returns the
     * part after the first colon, or the whole string if there is none.
     */
    private String decodeAnnotationValue(String encoded)
    {
        // Only the first colon splits, e.g. "topic:finance:tax" gives "finance:tax". encoded must
        // not be null.
        int index = encoded.indexOf(':');

        if (index == -1)
        {
            return encoded;
        }

        return encoded.substring(index + 1);

    }
}
