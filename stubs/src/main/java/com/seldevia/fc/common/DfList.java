/*
 * Stand-in for the content repository's client library: a list of values.
 */
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An IDfList over a java.util.List.
 */
public class DfList implements IDfList
{
    private final List<Object> m_values;

    public DfList(Collection<?> values)
    {
        m_values = new ArrayList<Object>(values);
    }

    public Object get(int index) throws DfException
    {
        return m_values.get(index);
    }

    public int getCount() throws DfException
    {
        return m_values.size();
    }

    public String getString(int index) throws DfException
    {
        Object value = m_values.get(index);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString()
    {
        return m_values.toString();
    }
}
