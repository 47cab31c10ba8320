/*
 * Stand-in for the entity-extraction server's client library: the values of a document and
 * their frequencies.
 */
package com.temis.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of a document and their frequencies, in the order they were first added.
 */
public class DocumentMap
{
    /** The name of the map, e.g. "feature map". */
    private final String m_name;
    private final Map<String, DocumentFeature> m_features = new LinkedHashMap<String, DocumentFeature>();

    public DocumentMap(String name)
    {
        m_name = name;
    }

    /**
     * Adds a frequency to a value.
     */
    public void add(String value, int frequency)
    {
        DocumentFeature feature = m_features.get(value);
        if (feature == null) {
            feature = new DocumentFeature(value);
            m_features.put(value, feature);
        }
        feature.addFrequency(frequency);
    }

    public DocumentFeature[] getFeatures()
    {
        return m_features.values().toArray(new DocumentFeature[m_features.size()]);
    }
}
