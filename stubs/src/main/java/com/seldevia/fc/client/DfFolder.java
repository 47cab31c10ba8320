/*
 * Stand-in for the content repository's client library: a folder or cabinet.
 */
package com.seldevia.fc.client;

import java.util.List;

import com.seldevia.fc.common.DfException;

/**
 * A folder; its paths follow its parent folders up to a cabinet.
 */
public class DfFolder extends DfSysObject implements IDfFolder
{
    public DfFolder()
    {
    }

    public IDfCollection getContents(String attrNames) throws DfException
    {
        return st().m_session.execute("SELECT " + (attrNames == null || attrNames.isEmpty() ? "r_object_id" : attrNames)
            + " FROM dm_sysobject WHERE FOLDER(ID('" + st().m_id + "'))");
    }

    private List<String> paths() throws DfException
    {
        return st().m_session.folderPaths(st().m_id);
    }

    public int getFolderPathCount() throws DfException
    {
        return paths().size();
    }

    public String getFolderPath(int index) throws DfException
    {
        List<String> paths = paths();
        if (index < 0 || index >= paths.size())
        {
            throw DfException.withId("DM_API_E_BADINDEX", "No folder path " + index + " of " + st().m_id);
        }
        return paths.get(index);
    }
}
