/*
 * Stand-in for the content repository's client library (message archive service): how a message is imported.
 */
package com.seldevia.services.message;

import com.seldevia.fc.common.DfException;

/**
 * How a message file is imported: the folder of the new object, whether the object is the
 * materialized one (it holds the message) or an archive entry sharing it, and where attachment
 * files lie.
 */
public interface IMessageImportConfig
{
    void setFolderPath(String folderPath) throws DfException;

    void setArchiveMode(boolean archiveMode) throws DfException;

    void setMaterialize(boolean materialize) throws DfException;

    void setAttachmentDirectory(String directory) throws DfException;
}
