package com.seldevia.cis.bam;

import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.DfUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Handles a connection to a relational database and provides methods to
 * insert aggregated annotations in a (specific) table.
 */
public class JdbcOutput
{
    /**
     * Only Oracle is told apart, because only its timestamp literals get the TIMESTAMP prefix in
     * formatSqlTime.
     */
    private enum DBType
    {
        ORACLE,
        OTHER
    }

    private final Connection m_connection;
    private final String     m_tableName;
    private final DBType     m_type;

    /**
     * Insert aggregated annotations in the specified connection and table.
     * 
     * @param connection
     *            the connection data.
     * @param table
     *            the table that will receive aggregated annotations.
     * @throws SQLException
     */
    public JdbcOutput(Connection connection, String table)
            throws SQLException
    {
        // The connection is used as given and is closed by close().
        m_connection = connection;
        m_tableName = table;
        m_type = probeDBType(connection);
    }

    /**
     * Create a database connection and configure to insert in a table.
     * 
     * @param driver
     *            the JDBC driver to use, e.g. "org.h2.Driver"
     * @param url
     *            the connection url, depending on driver.
     * @param user
     *            the database user.
     * @param password
     *            the password for user.
     * @param table
     *            the table where aggregated data will be inserted.
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    public JdbcOutput(String driver,
                      String url,
                      String user,
                      String password,
                      String table)
            throws SQLException, ClassNotFoundException
    {
        m_tableName = table;
        // Loading the driver class lets it register with DriverManager before getConnection runs.
        Class.forName(driver);
        m_connection = DriverManager.getConnection(url, user, password);
        m_type = probeDBType(m_connection);
    }

    private DBType probeDBType(Connection connection)
            throws SQLException
    {
        DatabaseMetaData metadata = connection.getMetaData();

        String product = metadata.getDatabaseProductName();

        if (product == null)
        {
            return DBType.OTHER;
        }

        // Case-insensitive match, so any product name containing "oracle" counts.
        product = product.toLowerCase();

        if (product.contains("oracle"))
        {
            return DBType.ORACLE;
        }

        return DBType.OTHER;
    }

    public void close()
            throws SQLException
    {
        // This closes the connection passed to the first constructor too, not only one opened
        // here.
        m_connection.close();
    }

    /**
     * Insert an aggregated annotation in the database.
     * 
     * @param annotation
     *            the aggregated annotation.
     * @throws SQLException
     */
    public void insert(AggregatedAnnotation annotation)
            throws SQLException
    {
        String query = createQuery(annotation);

        Statement statement = m_connection.createStatement();

        try
        {
            statement.executeUpdate(query);
        }
        finally
        {
            statement.close();
        }
    }

    /**
     * Insert a list of aggregated annotations in the database.
     * 
     * @param annotations
     *            the list of annotations.
     * @throws SQLException
     */
    public void insert(List<AggregatedAnnotation> annotations)
            throws SQLException
    {
        // An empty list opens no statement and sends nothing to the database.
        if (annotations.isEmpty())
        {
            return;
        }

        Statement statement = m_connection.createStatement();
        try
        {
            for (AggregatedAnnotation annotation : annotations)
            {
                String query = createQuery(annotation);
                statement.addBatch(query);
            }

            // All inserts go in one batch. A driver failure surfaces as an exception, and the
            // finally block still closes the statement.
            int[] result = statement.executeBatch();

            for (int i : result)
            {
                // Any negative count, either SUCCESS_NO_INFO or EXECUTE_FAILED, logs the
                // statement's warnings once for the whole batch. The loop then stops.
                if (i < 0)
                {
                    for (SQLWarning warn = statement.getWarnings(); warn != null; warn = warn.getNextWarning())
                    {
                        DfLogger.warn(this,
                                      "Cannot insert aggregated annotation",
                                      null,
                                      warn);
                    }
                    break;
                }
            }

        }
        finally
        {
            statement.close();
        }
    }

    // Create the INSERT query for an aggregated annotation.
    private String createQuery(AggregatedAnnotation annotation)
    {
        // A TreeMap is required. createInsertQuery walks keySet and values separately, and both
        // follow the same sorted key order, so each column lines up with its value.
        SortedMap<String, String> fields = new TreeMap<String, String>();

        fields.put("aggregation_start_time",
                   formatSqlTime(annotation.getStartDate()));
        fields.put("aggregation_end_time",
                   formatSqlTime(annotation.getEndDate()));
        fields.put("hour", formatSqlString(annotation.getHour()));
        fields.put("day", formatSqlString(annotation.getDay()));
        fields.put("week", formatSqlString(annotation.getWeek()));
        fields.put("month", formatSqlString(annotation.getMonth()));
        fields.put("quarter", formatSqlString(annotation.getQuarter()));
        fields.put("year", formatSqlString(annotation.getYear()));
        fields.put("entity_type", formatSqlString(annotation.getType()));
        fields.put("entity", formatSqlString(annotation.getValue()));
        // count goes in unquoted as a numeric literal. Text fields are quoted by formatSqlString
        // and times are built by formatSqlTime.
        fields.put("count", String.valueOf(annotation.getCount()));

        return createInsertQuery(m_tableName, fields);
    }

    // Generic method for creating a INSERT query.
    private String createInsertQuery(String table,
                                     SortedMap<String, String> fields)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("INSERT INTO ");
        // The table name is inserted verbatim. Columns come out in alphabetical order:
        // aggregation_end_time, aggregation_start_time, count, day, entity, and so on.
        builder.append(table);
        builder.append(" (");
        boolean first = true;
        for (String name : fields.keySet())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                builder.append(',');
            }
            builder.append(name);
        }

        builder.append(") VALUES (");
        first = true;

        for (String value : fields.values())
        {
            if (first)
            {
                first = false;
            }
            else
            {
                builder.append(',');
            }
            builder.append(value);
        }
        builder.append(')');

        return builder.toString();
    }

    /**
     * Finds the aggregation date of the last insertion. This is useful to
     * compute the date to commence aggregation.
     * 
     * @return the date of the last insertion, -1 if there is no row in the
     *         table.
     * @throws SQLException
     */
    public long getLastInsertedDate()
            throws SQLException
    {
        // MAX over an empty table returns one row with NULL, which maps to -1. The value is the
        // end of an aggregation period, which AggregatorImpl uses as the next start.
        String query = String.format("SELECT MAX(aggregation_end_time) " +
                "AS result FROM %s", m_tableName);

        Statement statement = m_connection.createStatement();

        try
        {
            ResultSet result = statement.executeQuery(query);

            try
            {
                if (result.next())
                {
                    Timestamp date = result.getTimestamp("result");

                    if (date != null)
                    {
                        return date.getTime();
                    }
                }
            }
            finally
            {
                result.close();
            }
        }
        finally
        {
            statement.close();
        }

        return -1;
    }

    private String formatSqlString(String string)
    {
        String escaped = DfUtil.escapeQuotedString(string);

        return "'" + escaped + "'";
    }

    private String formatSqlTime(long time)
    {
        // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f… in the JVM default time zone. Oracle
        // receives it as TIMESTAMP'…', and other databases receive it as a plain quoted string.
        Timestamp timestamp = new Timestamp(time);

        StringBuilder builder = new StringBuilder();

        if (m_type == DBType.ORACLE)
        {
            builder.append("TIMESTAMP");
        }
        builder.append('\'');
        builder.append(timestamp.toString());
        builder.append('\'');

        return builder.toString();
    }

}
