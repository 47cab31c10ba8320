/*
 * Stand-in for the content repository's client library (message archive service): an archived message.
 */
package com.seldevia.services.message;

import java.io.InputStream;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfList;

/**
 * An archived message (dm_message_archive) and its attachments, numbered from 1.
 */
public interface IMessageArchive
{
    IMessageArchiveData getMessageData() throws DfException;

    /**
     * @return the IAttachmentData of each attachment
     */
    IDfList getAttachmentDataList() throws DfException;

    IAttachmentData getAttachmentData(int position) throws MessageArchiveException;

    InputStream getAttachmentStream(int position) throws MessageArchiveException;
}
