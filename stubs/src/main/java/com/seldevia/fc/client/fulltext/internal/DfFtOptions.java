/*
 * Stand-in for the content repository's client library: options of a full-text export.
 */
package com.seldevia.fc.client.fulltext.internal;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.fc.common.DfException;

/**
 * Options of a full-text export, by name; the stand-in's export reads none.
 */
public class DfFtOptions implements IDfFtOptions
{
    private final Map<Object, Object> m_options;

    public DfFtOptions(Map<Object, Object> options) throws DfException
    {
        m_options = new HashMap<Object, Object>(options);
    }

    @Override
    public String toString()
    {
        return m_options.toString();
    }
}
