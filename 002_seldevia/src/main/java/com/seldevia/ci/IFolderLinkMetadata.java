package com.seldevia.ci;

/**
 * A folder link of a document as metadata.
 */
public interface IFolderLinkMetadata extends IMetadataElement
{
    String getFolderpath();
    void setFolderpath(String strPath);
}
