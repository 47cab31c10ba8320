package com.seldevia.ci;

/**
 * One element of a metadata set.
 */
public interface IMetadataElement
{
    int getMetadataType();
    int getMethod();
    void setMethod(int iMethod);
    String getSource();
    void setSource(String strSource);
}
