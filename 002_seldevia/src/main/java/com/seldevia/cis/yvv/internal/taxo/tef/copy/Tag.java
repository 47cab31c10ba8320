package com.seldevia.cis.yvv.internal.taxo.tef.copy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * This class represents a TEF (XML) tag. A tag is defined by its name,
 * attributes and by being empty or non-empty tag. A non-empty tag can have
 * subtags or text or both. Attributes should be set during the tag
 * construction, remaining things are set using the corresponding methods.
 */
class Tag
{

    /**
     * An empty tag collection that is used when a tag has no subtags.
     */
    private static final Collection<Tag> NO_SUB_TAGS = Collections
            .<Tag> emptyList();


    /** Tag name. */
    private final String m_name;

    /** Tag attributes. */
    private final Attribute[] m_attributes;

    /** Tag text (or <code>null</code> when it has no; never empty). */
    private String m_text;

    /**
     * Tag subtags or <code>null</code> when it has no. It is never
     * <code>null</code> unless a subtag is added. Never empty.
     */
    private Collection<Tag> m_subTags;


    /**
     * Constructor. Creates a new tag from the given arguments.
     *
     * @param name a tag name.
     * @param attributes tags attributes or empty array when it has none. It is
     * not dynamic array and it should not modifications.
     */
    Tag
        (String name, Attribute[] attributes)
    {
        assert name != null;
        assert attributes != null;

        // Init
        m_name = name;
        m_attributes = attributes;
    }


    /**
     * Sets a text of the tag.
     *
     * @param text a tag text or <code>null</code> to remove it.
     */
    void
        setText
        (String text)
    {
        // Convert "not null" zero-length tag to "null" to "store" only
        // consistent data
        if (text != null && text.length() == 0)
        {
            text = null;
        }

        // Set
        m_text = text;
    }


    /**
     * Adds a new subtag. Does not check for duplication of subtags.
     *
     * @param subtag an subtag. Cannot be <code>null</code>.
     */
    void
        addSubTag
        (Tag subtag)
    {
        assert (subtag != null);

        // Allocates a subtags collection in case it has not been created yet
        if (m_subTags == null)
        {
            m_subTags = new ArrayList<Tag>();

        }

        // Add a new subtag
        m_subTags.add(subtag);
    }


    /**
     * Returns a tag name.
     *
     * @return a tag name
     */
    String
        getName
        ()
    {
        return m_name;
    }


    /**
     * Returns a tag attributes.
     *
     * @return a tag attributes
     */
    Attribute[]
        getAttributes
        ()
    {
        return m_attributes;
    }


    /**
     * Returns a boolean value indicating whether the tag has its text or not.
     *
     * @return a boolean value indicating whether the tag has its text or not
     */
    boolean
        hasText
        ()
    {
        return m_text != null;
    }


    /**
     * Returns a text of the tag.
     *
     * @return a text of the tag.
     */
    String
        getText
        ()
    {
        return m_text;
    }


    /**
     * Returns a boolean value indicating whether the tag has subtags or not.
     *
     * @return a boolean value indicating whether the tag has subtags or not
     */
    boolean
        hasSubTags
        ()
    {
        // Test
        assert m_subTags == null || m_subTags.size() != 0;
        return m_subTags != null;
    }


    /**
     * Returns an hierarchical collection of subtags.
     *
     * @return an hierarchical collection of subtags
     */
    Iterable<Tag>
        getSubTags
        ()
    {
        return m_subTags == null? NO_SUB_TAGS: m_subTags;
    }

}
