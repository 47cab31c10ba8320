/*
 * Stand-in for the content repository's client library: the query builder.
 */
package com.seldevia.fc.client.qb;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

/**
 * Builds a query from an object type, attribute lines and folder locations, saves it to and opens
 * it from a smart list file.
 */
public interface IDfQueryMgr
{
    void initialize(IDfSession session) throws DfException;

    /**
     * @return 0 when the type exists, else -1
     */
    int setObjectType(String typeName);

    String getObjectType();

    void removeAll();

    void removeAllLocations();

    void removeAllDisplayAttrs();

    void removeAllSortAttrs();

    void insertDisplayAttr(int index, String attrName, int width);

    /**
     * @param groupId the group of the line
     * @param index the position (-1 appends)
     * @param logicOp 0 joins the line with "and", 1 with "or"
     */
    IDfAttrLine insertAttrLine(int groupId, int index, int logicOp);

    int getAttrLineCount();

    /**
     * @param index the line's position among all lines
     * @param unused not used
     */
    IDfAttrLine getAttrLine(int index, int unused);

    IDfQueryLocation insertLocation(int index);

    int getLocationCount();

    IDfQueryLocation getLocation(int index);

    /**
     * @return the query from its FROM clause on ("FROM type WHERE ..."), the form docset queries
     *         are kept in
     */
    String getDQL() throws DfException;

    boolean save(String file) throws DfException;

    boolean open(String file) throws DfException;
}
