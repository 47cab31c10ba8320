/*
 * Declares a container of metadata elements of several kinds, with factory methods for category,
 * attribute and folder-link elements, plus add, count, clear and per-type lookups.
 */
package com.seldevia.ci;

import java.util.Vector;

/**
 * A set of metadata suggested for or assigned to a document.
 */
public interface IMetadataSet
{
    ICategoryMetadata newCategoryMetadata();
    IAttributeMetadata newAttributeMetadata();
    IFolderLinkMetadata newFolderLinkMetadata();
    Vector getMetadata();
    int getMetadataCount();
    void removeAllMetadata();
    Vector getMetadata(int iType);
    int getMetadataCount(int iType);
    void addMetadata(Vector oMetadata);
    void addMetadata(IMetadataElement oMetadataElement);
    /**
     * The set carries a source string of its own, separate from the source each element holds.
     */
    String getSource();
    void setSource(String strSource);
}
