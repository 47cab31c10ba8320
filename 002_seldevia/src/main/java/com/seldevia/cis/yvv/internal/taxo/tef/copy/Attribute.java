/*
 * Holds one XML attribute as an immutable name/value pair and turns a SAX attribute list into an
 * array of these pairs, so attribute data can be kept after the parser callback returns.
 */
package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import org.xml.sax.Attributes;

class Attribute {
    static final Attribute[] NO_ATTRIBUTES = new Attribute[0];

    private final String m_name;
    private final String m_value;

    Attribute(String name, String value) {
        assert name != null;
        assert value != null;

        m_name = name;
        m_value = value;
    }

    String getName() {
        return m_name;
    }

    String getValue() {
        return m_value;
    }

    /**
     * Each entry uses the qualified name. Null or empty input returns the shared NO_ATTRIBUTES
     * array instead of a new one, so callers can receive the same empty instance.
     */
    static Attribute[] toArray(Attributes attributes) {
        if (attributes == null || attributes.getLength() == 0) {
            return NO_ATTRIBUTES;
        }
        Attribute[] array = new Attribute[attributes.getLength()];
        for (int i = 0; i < array.length; i++) {
            array[i] = new Attribute(attributes.getQName(i), attributes.getValue(i));
        }
        return array;
    }
}
