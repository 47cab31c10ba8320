/*
 * Describes a docset as a repository object: the query that selects its documents, the query type,
 * its qualifiers, description and queue binding, and the id of its last run.
 */
package com.seldevia.ci;

import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A document set: the query whose documents are classified, its qualifiers and its last run.
 */
public interface IDocset extends IDfSysObject
{
    IDfId getLastRunId() throws DfException;
    void setLastRunId(IDfId oRunId) throws DfException;
    String getDescription() throws DfException;
    void setDescription(String str) throws DfException;
    IQualifierSet getQualifiers() throws DfException;
    void setQualifiers(IQualifierSet oQualifiers) throws DfException;
    boolean getQueueBound() throws DfException;
    void setQueueBound(boolean fBound) throws DfException;
    String getQueryType() throws DfException;
    String getQuery() throws DfException;
    /**
     * Query and query type are only ever set together, either from a string or from a named file.
     */
    void setQuery(String strQuery, String strQueryType) throws DfException;
    void setQueryFromFile(String strQueryFileName, String strQueryType) throws DfException;
    IQualifierSet newQualifierSet() throws DfException;
    void validate() throws DfException;
}
