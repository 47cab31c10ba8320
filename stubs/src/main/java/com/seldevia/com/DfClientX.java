/*
 * Stand-in for the content repository's client library: the factory of client objects.
 */
package com.seldevia.com;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.qb.DfQueryMgr;
import com.seldevia.fc.client.qb.IDfQueryMgr;
import com.seldevia.fc.common.DfException;
import com.seldevia.operations.DfDeleteOperation;
import com.seldevia.operations.DfImportOperation;
import com.seldevia.operations.IDfDeleteOperation;
import com.seldevia.operations.IDfImportOperation;

/**
 * Makes the client, queries, query builders and operations.
 */
public class DfClientX implements IDfClientX
{
    public DfClientX()
    {
    }

    public IDfClient getLocalClient()
    {
        return DfClient.getInstance();
    }

    public IDfQuery getQuery() throws DfException
    {
        return new DfQuery();
    }

    public IDfQueryMgr getQueryMgr() throws DfException
    {
        return new DfQueryMgr();
    }

    public IDfImportOperation getImportOperation() throws DfException
    {
        return new DfImportOperation();
    }

    public IDfDeleteOperation getDeleteOperation() throws DfException
    {
        return new DfDeleteOperation();
    }
}
