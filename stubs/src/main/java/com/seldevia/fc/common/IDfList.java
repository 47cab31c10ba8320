/*
 * Stand-in for the content repository's client library: a list of values.
 */
package com.seldevia.fc.common;

/**
 * A read-only list handed out by the repository.
 */
public interface IDfList
{
    Object get(int index) throws DfException;

    int getCount() throws DfException;

    String getString(int index) throws DfException;
}
