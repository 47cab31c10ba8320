/*
 * Stand-in for the content repository's client library: a query.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A statement of the query language.
 */
public class DfQuery implements IDfQuery
{
    private String m_dql;

    public DfQuery()
    {
    }

    public DfQuery(String dql) throws DfException
    {
        m_dql = dql;
    }

    public void setDQL(String dql)
    {
        m_dql = dql;
    }

    public IDfCollection execute(IDfSession session, int mode) throws DfException
    {
        if (m_dql == null)
        {
            throw DfException.withId("DM_QUERY_E_SYNTAX", "No statement to run");
        }
        return ((DfSession) session).execute(m_dql);
    }
}
