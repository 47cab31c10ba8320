/*
 * Stand-in for the content repository's client library: an enumeration of objects.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * The objects a query selected.
 */
public interface IDfEnumeration
{
    boolean hasMoreElements() throws DfException;

    Object nextElement() throws DfException;
}
