/*
 * Stand-in for the content repository's client library: the description of an attribute.
 */
package com.seldevia.fc.common;

/**
 * An attribute of an object type or a query result column.
 */
public interface IDfAttr
{
    int DM_BOOLEAN = 0;
    int DM_INTEGER = 1;
    int DM_STRING = 2;
    int DM_ID = 3;
    int DM_TIME = 4;
    int DM_DOUBLE = 5;

    String getName() throws DfException;

    int getDataType() throws DfException;

    /**
     * @return the declared length of a string attribute (0 for other types)
     */
    int getLength() throws DfException;

    /**
     * @param value a value to store
     * @return how many leading characters of the value fit into the attribute
     */
    int getAllowedLength(String value) throws DfException;

    boolean isRepeating() throws DfException;
}
