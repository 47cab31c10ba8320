/*
 * Stand-in for the entity-extraction server's client library: reads a feature vector.
 */
package com.temis.uima.util;

import org.apache.uima.cas.ArrayFS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.IntArrayFS;
import org.apache.uima.cas.StringArrayFS;
import org.apache.uima.cas.Type;

import com.temis.util.DocumentMap;

/**
 * Reads a com.temis.uima.FeatureVector: values and their frequencies under a hierarchy.
 */
public class FeatureVectorHelper
{
    private static final String FEATURE_VECTOR_TYPE = "com.temis.uima.FeatureVector";

    private final FeatureStructure m_vector;

    public FeatureVectorHelper(FeatureStructure vector)
    {
        m_vector = vector;
    }

    /**
     * Tells whether the structure is a feature vector.
     */
    public static boolean isA(FeatureStructure fs)
    {
        return fs != null && fs.getType().getName().equals(FEATURE_VECTOR_TYPE);
    }

    public String getHierarchy()
    {
        return m_vector.getStringValue(feature("hierarchy"));
    }

    public int getBegin()
    {
        return m_vector.getIntValue(feature("begin"));
    }

    /**
     * Adds the values of the vector and their frequencies to the map.
     */
    public void fill(DocumentMap map)
    {
        FeatureStructure values = m_vector.getFeatureValue(feature("values"));
        FeatureStructure frequencies = m_vector.getFeatureValue(feature("frequencies"));
        if (values == null) {
            return;
        }
        StringArrayFS valueArray = (StringArrayFS) values;
        for (int i = 0; i < valueArray.size(); i++) {
            int frequency = frequencies == null ? 1 : ((IntArrayFS) frequencies).get(i);
            map.add(valueArray.get(i), frequency);
        }
    }

    private Feature feature(String name)
    {
        Type type = m_vector.getType();
        return type.getFeatureByBaseName(name);
    }
}
