package com.seldevia.cis.yvv.internal.taxo.tef.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * TEF constants for tags.
 */
public enum TEFTag {
    /**
     * 'tef' tag
     */
    TEF("tef"),
    /**
     * 'class' tag
     */
    CATEGORY_CLASS("class"),
    /**
     * 'taxonomy' tag
     */
    TAXONOMY("taxonomy"),
    /**
     * 'category' tag
     */
    CATEGORY("category"),
    /**
     * 'description' tag
     */
    DESCRIPTION("description"),
    /**
     * 'details' tag
     */
    DETAILS("details"),
    /**
     * 'keywordDefaults' tag
     */
    KEYWORD_DEFAULTS("keywordDefaults"),
    /**
     * 'evidencePropagation' tag
     */
    EVIDENCE_PROPAGATION("evidencePropagation"),
    /**
     * 'categoryEvidenceDefaults' tag
     */
    CATEGORY_EVIDENCE_DEFAULT("categoryEvidenceDefaults"),
    /**
     * 'impliedKeywordDefaults' tag
     */
    IMPLIED_KEYWORD_DEFAULTS("impliedKeywordDefaults"),
    /**
     * 'definition' tag
     */
    DEFINITION("definition"),
    /**
     * 'evidence' tag
     */
    EVIDENCE("evidence"),
    /**
     * 'evidenceSet' tag
     */
    EVIDENCE_SET("evidenceSet"),
    /**
     * 'qualifiers' tag
     */
    QUALIFIERS("qualifiers"),
    /**
     * 'qualifier' tag
     */
    QUALIFIER("qualifier"),
    /**
     * 'keyword' tag
     */
    KEYWORD("keyword"),
    /**
     * 'pattern' tag
     */
    PATTERN("pattern"),
    /**
     * 'categoryEvidence' tag
     */
    CATEGORY_EVIDENCE("categoryEvidence"),
    /**
     * 'categoryLink' tag
     */
    CATEGORY_LINK("categoryLink");

    private final String m_name;

    /**
     * As in TEFAttribute, the map lives in a nested holder so it already exists while the enum
     * constants are being constructed.
     */
    private TEFTag(String name) {
        m_name = name;
        TEFTagMap.s_tefTags.put(name, this);
    }

    /**
     * Returns the tag name.
     *
     * @return tag name
     */

    public String getName() {
        return m_name;
    }

    /**
     * Returns the tag name.
     *
     * @return tag name
     */

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Parses a String representing the TEF tag name.
     *
     * @param tefTag TEF tag name
     * @return TEFTag equivalent to TEF tag name or null if undefined
     */

    public static TEFTag parseTefTag(String tefTag) {
        // The lookup is exact and case-sensitive, and an unknown or null tag name returns null.
        return TEFTagMap.s_tefTags.get(tefTag);
    }

    private static class TEFTagMap {
        private static final Map<String, TEFTag> s_tefTags = new HashMap<String, TEFTag>();
    }
}
