/*
 * A module interface that aggregates annotations, with methods to connect to a database table
 * given a driver, URL and credentials, to insert one aggregated annotation and to close the
 * database.
 */
package com.seldevia.cis.bam;

import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.common.DfException;

import java.sql.SQLException;

public interface Aggregator
        extends IDfModule
{
    void aggregateAnnotations(long delay)
            throws DfException, SQLException;

    void connectDatabase(String driver,
                         String url,
                         String user,
                         String password,
                         String table)
            throws SQLException, ClassNotFoundException;

    void insert(AggregatedAnnotation annotation)
            throws SQLException;

    void closeDatabase()
            throws SQLException;
}
