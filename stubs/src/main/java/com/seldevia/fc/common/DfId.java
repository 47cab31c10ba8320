/*
 * Stand-in for the content repository's client library: an object id value.
 */
package com.seldevia.fc.common;

/**
 * An object id. "0000000000000000" (or an empty id) is the null id.
 */
public class DfId implements IDfId
{
    /** the null id */
    public static final IDfId DF_NULLID = new DfId("0000000000000000");

    private final String m_id;

    public DfId(String id)
    {
        m_id = id == null ? "" : id.trim();
    }

    public String getId()
    {
        return m_id;
    }

    public int getTypePart()
    {
        if (!isObjectId())
        {
            return 0;
        }
        return Integer.parseInt(m_id.substring(0, 2), 16);
    }

    public boolean isNull()
    {
        return m_id.isEmpty() || m_id.equals("0000000000000000");
    }

    public boolean isObjectId()
    {
        return m_id.length() == 16 && m_id.chars().allMatch(c -> Character.digit(c, 16) >= 0) && !isNull();
    }

    public boolean equals(IDfId id)
    {
        return id != null && m_id.equals(id.getId());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof IDfId && equals((IDfId) o);
    }

    public int compareTo(IDfId id)
    {
        return m_id.compareTo(id.getId());
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }

    @Override
    public String toString()
    {
        return m_id;
    }
}
