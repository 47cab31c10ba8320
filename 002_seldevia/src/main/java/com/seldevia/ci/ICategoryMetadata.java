/*
 * Exposes a document's category as a metadata element: the category id and name as strings, a
 * candidate flag and a relevance.
 */
package com.seldevia.ci;

/**
 * A category of a document as metadata.
 */
public interface ICategoryMetadata extends IMetadataElement
{
    String getCategoryId();
    void setCategoryId(String strCategoryId);
    String getCategoryName();
    void setCategoryName(String name);
    boolean getIsCandidate();
    void setIsCandidate(boolean fIsCandidate);
    int getRelevance();
    void setRelevance(int iRelevance);
}
