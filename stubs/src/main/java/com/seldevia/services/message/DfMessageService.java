/*
 * Stand-in for the content repository's client library (message archive service): the message
 * archive service module.
 */
package com.seldevia.services.message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import com.seldevia.fc.client.DfSingleDocbaseModule;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * Imports a message file (Internet message format) as a dm_message_archive object: the file is its
 * content, the subject (else the file name) its object_name; its message_id is built from the file
 * name ("0000000000000000" + name up to the first dot + "01") and parent_message_id is empty. A
 * materialized object shares itself (i_sharing_parent is its own id).
 */
public class DfMessageService extends DfSingleDocbaseModule implements IMessageService
{
    public DfMessageService()
    {
    }

    private static final class Config implements IMessageImportConfig
    {
        String m_folderPath;
        boolean m_materialize;
        boolean m_archiveMode;
        String m_attachmentDirectory;

        public void setFolderPath(String folderPath)
        {
            m_folderPath = folderPath;
        }

        public void setArchiveMode(boolean archiveMode)
        {
            m_archiveMode = archiveMode;
        }

        public void setMaterialize(boolean materialize)
        {
            m_materialize = materialize;
        }

        public void setAttachmentDirectory(String directory)
        {
            m_attachmentDirectory = directory;
        }
    }

    public IMessagingFactory getMessagingFactory() throws DfException
    {
        return new IMessagingFactory()
        {
            public IMessageImportConfig createMessageImportConfig()
            {
                return new Config();
            }
        };
    }

    public IMessageIdentities importMessageURL(URL url, IMessageImportConfig config) throws DfException
    {
        Config c = (Config) config;
        byte[] bytes;
        try (InputStream in = url.openStream())
        {
            bytes = in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new DfException("Cannot read the message " + url, e);
        }
        String fileName = new File(url.getPath()).getName();
        int dot = fileName.indexOf('.');
        MimeMessage message = new MimeMessage(bytes);
        IDfSession session = getSession();
        try
        {
            DfMessageArchive archive = (DfMessageArchive) session.newObject("dm_message_archive");
            String subject = message.header("subject");
            archive.setObjectName(subject.isEmpty() ? fileName : subject.length() > 255 ? subject.substring(0, 255) : subject);
            archive.setString("message_id", "0000000000000000" + (dot < 0 ? fileName : fileName.substring(0, dot)) + "01");
            archive.setString("parent_message_id", "");
            archive.setContentType("emf");
            archive.setContent(toStream(bytes));
            if (c.m_folderPath != null)
            {
                archive.link(c.m_folderPath);
            }
            if (c.m_materialize)
            {
                archive.setId("i_sharing_parent", archive.getObjectId());
            }
            archive.save();
            final IDfId id = archive.getObjectId();
            return new IMessageIdentities()
            {
                public IDfId getObjectId()
                {
                    return id;
                }
            };
        }
        finally
        {
            releaseSession(session);
        }
    }

    private static java.io.ByteArrayOutputStream toStream(byte[] bytes)
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(bytes.length);
        out.write(bytes, 0, bytes.length);
        return out;
    }
}
