/*
 * Captures one class, taxonomy or category element: its own attributes, a tree of nested tags
 * built through a start/end stack, and attribute arrays stored by tag name.
 */
package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class NodeCopy {
    private final Attribute[] m_attributes;
    /**
     * Stack of open tags. The first entry is a synthetic nodeRoot that is never popped, so
     * top-level tags become its sub-tags.
     */
    private final LinkedList<Tag> m_tags;
    /**
     * Created only when the first additional attributes arrive. Each tag name may be stored at
     * most once.
     */
    private Map<String, Attribute[]> m_additionalAttributes;

    NodeCopy(Attribute[] attributes) {
        m_attributes = attributes == null ? Attribute.NO_ATTRIBUTES : attributes;
        m_tags = new LinkedList<Tag>();

        // set root
        m_tags.addLast(new Tag("nodeRoot", Attribute.NO_ATTRIBUTES));
    }

    void addTagStart(String tagName, Attribute[] attributes) {
        assert tagName != null;
        assert attributes != null;

        // The new tag is attached as a child of the currently open tag and then becomes the open
        // one.
        Tag tag = new Tag(tagName, attributes);
        m_tags.getLast().addSubTag(tag);
        m_tags.addLast(tag);
    }

    void addTagEnd(String tagName, String text) {
        assert tagName != null;
        assert m_tags.size() != 0;
        assert m_tags.getLast().getName().equals(tagName);

        // Closes the innermost tag, which must carry the same name, and stores its text, which may
        // be null.
        Tag tag = m_tags.removeLast();
        tag.setText(text);
    }

    void addAdditionalAttributes(String tagName, Attribute[] attributes) {
        if (m_additionalAttributes == null) {
            m_additionalAttributes = new HashMap<String, Attribute[]>();
        }

        assert !m_additionalAttributes.containsKey(tagName);
        assert attributes != null && attributes.length != 0;
        m_additionalAttributes.put(tagName, attributes);
    }

    Attribute[] getAttributes() {
        return m_attributes;
    }

    boolean hasSubTags() {
        return m_tags.getFirst().hasSubTags();
    }

    Iterable<Tag> getTags() {
        assert m_tags.size() != 0 : "m_tags=" + m_tags;

        return m_tags.getFirst().getSubTags();
    }

    Attribute[] getAddAdditionalAttributes(String tagName) {
        return m_additionalAttributes == null ? null : m_additionalAttributes.get(tagName);
    }
}
