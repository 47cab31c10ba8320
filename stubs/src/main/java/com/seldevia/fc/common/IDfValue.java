/*
 * Stand-in for the content repository's client library: a typed value.
 */
package com.seldevia.fc.common;

/**
 * A typed attribute value.
 */
public interface IDfValue
{
    int DF_BOOLEAN = 0;
    int DF_INTEGER = 1;
    int DF_STRING = 2;
    int DF_ID = 3;
    int DF_TIME = 4;
    int DF_DOUBLE = 5;

    int getDataType() throws DfException;

    String asString() throws DfException;

    IDfId asId() throws DfException;

    IDfTime asTime() throws DfException;
}
