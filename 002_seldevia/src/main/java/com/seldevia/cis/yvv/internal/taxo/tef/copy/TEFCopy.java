/*
 * Stores the TEF data copied during parsing: the root tef attributes, class node copies keyed by
 * class name, and taxonomy/category node copies keyed by the built Node.
 */
package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import com.seldevia.cis.yvv.taxo.Node;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

class TEFCopy {
    /**
     * Stays null when the tef element had no attributes.
     */
    private Attribute[] m_tefAttributes;
    private final Map<String, NodeCopy> m_classCopies;
    private final Map<Node, NodeCopy> m_taxoCatCopies;

    TEFCopy() {
        m_classCopies = new HashMap<String, NodeCopy>();
        m_taxoCatCopies = new HashMap<Node, NodeCopy>();
    }

    void setTEFAttributes(Attribute[] attributes) {
        assert attributes != null && attributes.length != 0;

        m_tefAttributes = attributes;
    }

    Attribute[] getTEFAttributes() {
        return m_tefAttributes;
    }

    void setClassCopy(String className, NodeCopy classCopy) {
        m_classCopies.put(className, classCopy);
    }

    Collection<String> getClassNames() {
        // Returns the map's key set view, whose order follows HashMap iteration rather than
        // document order.
        return m_classCopies.keySet();
    }

    NodeCopy getClassCopy(String className) {
        return m_classCopies.get(className);
    }

    void setTaxoCatCopy(Node taxoCat, NodeCopy taxoCatCopy) {
        // Each node may be recorded once. getTaxoCatCopy asserts that a copy was recorded before
        // looking it up.
        assert !m_taxoCatCopies.containsKey(taxoCat);

        m_taxoCatCopies.put(taxoCat, taxoCatCopy);
    }

    NodeCopy getTaxoCatCopy(Node taxoCat) {
        assert m_taxoCatCopies.containsKey(taxoCat) : "Taxo/Cat copy not set for " + taxoCat;

        return m_taxoCatCopies.get(taxoCat);
    }
}
