/*
 * Stand-in for the entity-extraction server's client library: a value of a document map.
 */
package com.temis.util;

/**
 * A value of a document and how often it occurs.
 */
public class DocumentFeature
{
    private final String m_value;
    private int m_frequency;

    DocumentFeature(String value)
    {
        m_value = value;
    }

    public String getValue()
    {
        return m_value;
    }

    public int getFrequency()
    {
        return m_frequency;
    }

    void addFrequency(int frequency)
    {
        m_frequency += frequency;
    }
}
