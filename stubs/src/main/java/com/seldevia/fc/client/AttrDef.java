/*
 * Stand-in for the content repository's client library: an attribute of an object type.
 */
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfAttr;

/**
 * An attribute: name, data type (IDfAttr.DM_*), length of a string and whether it repeats.
 */
final class AttrDef implements IDfAttr
{
    final String m_name;
    final int m_type;
    final int m_length;
    final boolean m_repeating;

    AttrDef(String name, int type, int length, boolean repeating)
    {
        m_name = name;
        m_type = type;
        m_length = length;
        m_repeating = repeating;
    }

    public String getName()
    {
        return m_name;
    }

    public int getDataType()
    {
        return m_type;
    }

    public int getLength()
    {
        return m_length;
    }

    public int getAllowedLength(String value)
    {
        int length = value == null ? 0 : value.length();
        return m_type == DM_STRING && m_length > 0 ? Math.min(m_length, length) : length;
    }

    public boolean isRepeating()
    {
        return m_repeating;
    }

    /**
     * @return the column type that stores the attribute's single value
     */
    String sqlType()
    {
        switch (m_type)
        {
            case DM_BOOLEAN:
                return "BOOLEAN";
            case DM_INTEGER:
                return "INTEGER";
            case DM_DOUBLE:
                return "DOUBLE PRECISION";
            case DM_ID:
                return "VARCHAR(16)";
            case DM_TIME:
                return "TIMESTAMP";
            default:
                return "VARCHAR(" + (m_length > 0 ? m_length : 2000) + ")";
        }
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
