/*
 * Stand-in for the content repository's client library: the rows of a query.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;
import com.seldevia.fc.common.IDfValue;

/**
 * The result rows of a query; next() moves to the first, then each following row.
 */
public interface IDfCollection
{
    boolean next() throws DfException;

    void close() throws DfException;

    int getAttrCount() throws DfException;

    IDfAttr getAttr(int index) throws DfException;

    String getString(String attrName) throws DfException;

    int getInt(String attrName) throws DfException;

    boolean getBoolean(String attrName) throws DfException;

    IDfId getId(String attrName) throws DfException;

    IDfTime getTime(String attrName) throws DfException;

    IDfValue getValue(String attrName) throws DfException;

    IDfValue getValueAt(int index) throws DfException;

    int getValueCount(String attrName) throws DfException;

    IDfId getRepeatingId(String attrName, int index) throws DfException;
}
