/*
 * Stand-in for the content repository's client library: where a full-text export puts content.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.Map;

import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

/**
 * Makes the file store map of a session: the client's local path (client config local_path).
 */
public final class DfFtFileStoreMapFactory
{
    private DfFtFileStoreMapFactory()
    {
    }

    public static IDfFtFileStoreMap getFileStoreMap(IDfSession session, Map<Object, Object> options) throws DfException
    {
        final String path = DfClient.getLocalClient().getClientConfig().getString("local_path");
        return new IDfFtFileStoreMap()
        {
            public String getLocalPath()
            {
                return path;
            }
        };
    }
}
