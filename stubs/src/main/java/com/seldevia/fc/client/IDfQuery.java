/*
 * Stand-in for the content repository's client library: a query.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A statement of the query language, run on a session. The execution mode makes no difference to
 * the stand-in.
 */
public interface IDfQuery
{
    int READ_QUERY = 0;
    int DF_READ_QUERY = 0;
    int DF_QUERY = 1;
    int DF_CACHE_QUERY = 2;
    int DF_EXEC_QUERY = 3;

    void setDQL(String dql);

    IDfCollection execute(IDfSession session, int mode) throws DfException;
}
