/*
 * Stand-in for the content repository's client library: an object type.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfAttr;

/**
 * An object type and its attributes (inherited ones first).
 */
public interface IDfType
{
    String getName() throws DfException;

    IDfType getSuperType() throws DfException;

    boolean isTypeOf(String typeName) throws DfException;

    int getTypeAttrCount() throws DfException;

    IDfAttr getTypeAttr(int index) throws DfException;

    int findTypeAttrIndex(String attrName) throws DfException;

    /**
     * @param attrName attr_count, start_pos or type_category
     * @return the integer attribute of the type
     */
    int getInt(String attrName) throws DfException;
}
