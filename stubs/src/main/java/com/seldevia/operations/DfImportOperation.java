/*
 * Stand-in for the content repository's client library: imports files as documents.
 */
package com.seldevia.operations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

/**
 * Imports each file as a dm_document (content from the file, format from its extension) linked to
 * the destination folder.
 */
public class DfImportOperation implements IDfImportOperation
{
    private IDfSession m_session;
    private IDfId m_folderId;
    private final List<Node> m_nodes = new ArrayList<Node>();

    private static final class Node implements IDfImportNode
    {
        final String m_path;
        String m_name;
        IDfId m_newId = DfId.DF_NULLID;

        Node(String path)
        {
            m_path = path;
            m_name = new File(path).getName();
        }

        public void setNewObjectName(String name)
        {
            m_name = name;
        }

        public IDfId getNewObjectId()
        {
            return m_newId;
        }
    }

    public void setSession(IDfSession session) throws DfException
    {
        m_session = session;
    }

    public void setDestinationFolderId(IDfId folderId) throws DfException
    {
        m_folderId = folderId;
    }

    public Object add(String filePath) throws DfException
    {
        Node node = new Node(filePath);
        m_nodes.add(node);
        return node;
    }

    public boolean execute() throws DfException
    {
        if (m_session == null)
        {
            throw new DfException("The import operation has no session");
        }
        boolean ok = true;
        for (Node node : m_nodes)
        {
            if (!node.m_newId.isNull())
            {
                continue;
            }
            try
            {
                IDfDocument doc = (IDfDocument) m_session.newObject("dm_document");
                doc.setObjectName(node.m_name);
                String lower = node.m_path.toLowerCase(java.util.Locale.ROOT);
                int dot = lower.lastIndexOf('.');
                doc.setContentType(lower.endsWith(".txt") ? "crtext" : dot > 0 ? lower.substring(dot + 1) : "binary");
                doc.setFile(node.m_path);
                if (m_folderId != null)
                {
                    doc.link(m_folderId.getId());
                }
                doc.save();
                node.m_newId = doc.getObjectId();
            }
            catch (DfException e)
            {
                ok = false;
            }
        }
        return ok;
    }
}
