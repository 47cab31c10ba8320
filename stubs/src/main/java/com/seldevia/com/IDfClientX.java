/*
 * Stand-in for the content repository's client library: the factory of client objects.
 */
package com.seldevia.com;

import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfException;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfImportOperation;

/**
 * Makes the client, queries, query builders and operations.
 */
public interface IDfClientX
{
    IDfClient getLocalClient();

    IDfQuery getQuery() throws DfException;

    IDfQueryMgr getQueryMgr() throws DfException;

    IDfImportOperation getImportOperation() throws DfException;

    IDfDeleteOperation getDeleteOperation() throws DfException;
}
