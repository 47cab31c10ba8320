/*
 * Checks that the Aggregator module counts the annotations of processed documents into an H2
 * table, period by period. The test marks three documents as processed at fixed offsets from an
 * hour boundary and creates the target table itself. It runs the aggregation with a one-hour
 * period, then reads the rows back as "period index, type, value, count". s_dir, set once by
 * setUpRepository, is the repository folder, and the H2 database file "bam" is created inside it.
 */
package com.seldevia.cis.bam;

import static org.junit.Assert.assertEquals;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.cis.annotation.AnnotationTestRepository;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module Aggregator counts the annotations of the documents processed in each period into a
 * table of an H2 database: one row per value, type and period.
 */
public class AggregatorTest
{
    /**
     * One hour in milliseconds; it is the aggregation period, and it also turns row start times
     * back into period indexes.
     */
    private static final long HOUR = 3600000L;
    private static final String TABLE = "cis_annotation_aggregate";

    private static File s_dir;

    @BeforeClass
    public static void setUpRepository() throws Exception
    {
        s_dir = AnnotationTestRepository.useFreshRepository();
    }

    @Test
    public void countsAnnotationsPerValueTypeAndPeriod() throws Exception
    {
        // the first period: the oldest processing date rounded down to the hour
        long start = (System.currentTimeMillis() - 3 * HOUR) / HOUR * HOUR;
        IDfSessionManager sessionManager = CiTestRepository.newSessionManager();
        IDfSession session = sessionManager.getSession(CiTestRepository.DOCBASE);
        try
        {
            // Example: if now is 14:37, start is 11:00. report (11:10) and memo (11:20) fall in
            // period 0, and letter (12:10) falls in period 1.
            processed(session, "report", start + 600000L, "person", "John Smith", "company", "Acme");
            processed(session, "memo", start + 1200000L, "person", "John Smith");
            processed(session, "letter", start + HOUR + 600000L, "person", "Jane Doe");
        }
        finally
        {
            sessionManager.release(session);
        }
        // NON_KEYWORDS lets the table use hour, day, month and year as plain column names in H2.
        String url = "jdbc:h2:" + new File(s_dir, "bam").getAbsolutePath() + ";NON_KEYWORDS=DAY,HOUR,MONTH,YEAR";
        Connection connection = DriverManager.getConnection(url, "sa", "");
        try
        {
            Statement statement = connection.createStatement();
            // The table exists before the aggregator connects, and the aggregator is given its
            // name through connectDatabase.
            statement.execute("CREATE TABLE " + TABLE + " (aggregation_start_time TIMESTAMP, "
                + "aggregation_end_time TIMESTAMP, hour VARCHAR(5), day VARCHAR(2), week VARCHAR(7), "
                + "month VARCHAR(9), quarter VARCHAR(9), year VARCHAR(4), entity_type VARCHAR(50), "
                + "entity VARCHAR(200), count INT)");

            Aggregator aggregator = (Aggregator) DfClient.getLocalClient().newModule(CiTestRepository.DOCBASE,
                Aggregator.class.getName(), sessionManager);
            // Connect, aggregate and close run in that order, and the test reads the table only
            // after close.
            aggregator.connectDatabase("org.h2.Driver", url, "sa", "", TABLE);
            aggregator.aggregateAnnotations(HOUR);
            aggregator.closeDatabase();

            List<String> rows = new ArrayList<String>();
            ResultSet result = statement.executeQuery("SELECT aggregation_start_time, entity_type, entity, count "
                + "FROM " + TABLE + " ORDER BY aggregation_start_time, entity_type, entity");
            while (result.next())
            {
                // Offset from start divided by HOUR gives the period index: a row starting at
                // start + HOUR prints as 1.
                rows.add((result.getTimestamp(1).getTime() - start) / HOUR + " " + result.getString(2) + " "
                    + result.getString(3) + " " + result.getInt(4));
            }
            List<String> expected = new ArrayList<String>();
            // John Smith is counted 2 because both report and memo fall in period 0; Acme and Jane
            // Doe are counted once each.
            expected.add("0 company Acme 1");
            expected.add("0 person John Smith 2");
            expected.add("1 person Jane Doe 1");
            assertEquals(expected, rows);
        }
        finally
        {
            connection.close();
        }
    }

    /**
     * Creates the named document, annotates it with the type and value pairs, and records it as
     * processed at the given date. The second id is passed as it stands.
     */
    private static void processed(IDfSession session, String name, long date, String... annotations)
        throws Exception
    {
        IDfSysObject document = AnnotationTestRepository.newDocument(session, name);
        AnnotationTestRepository.annotate(session, document, annotations);
        AnnotationTestRepository.setProcessed(session, document.getObjectId().getId(), "0800000100000001", date);
    }
}
