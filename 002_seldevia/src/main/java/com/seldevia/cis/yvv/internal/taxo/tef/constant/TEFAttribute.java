package com.seldevia.cis.yvv.internal.taxo.tef.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * TEF constants for attributes.
 */
public enum TEFAttribute {
    /**
     * 'name' attribute
     */
    NAME("name"),
    /**
     * 'className' attribute
     */
    CLASSNAME("className"),
    /**
     * 'internalId' attribute
     */
    INTERNALID("internalId"),
    /**
     * 'source' attribute
     */
    SOURCE("source"),
    /**
     * 'targetAttribute' attribute
     */
    TARGET_ATTRIBUTE("targetAttribute"),
    /**
     * 'confidence' attribute
     */
    CONFIDENCE("confidence"),
    /**
     * 'stem' attribute
     */
    STEM("stem"),
    /**
     * 'phraseOrderExact' attribute
     */
    PHRASE_ORDER_EXACT("phraseOrderExact"),
    /**
     * 'phraseProximity' attribute
     */
    PHRASE_PROXIMITY("phraseProximity"),
    /**
     * 'type' attribute
     */
    TYPE("type"),
    /**
     * 'keywordLanguage' attribute
     */
    KEYWORD_LANGUAGE("keywordLanguage"),
    /**
     * 'onTargetThreshold' attribute
     */
    ON_TARGET_THRESHOLD("onTargetThreshold"),
    /**
     * 'candidateThreshold' attribute
     */
    CANDIDATE_THRESHOLD("candidateThreshold"),
    /**
     * 'impliedKeyword' attribute
     */
    IMPLIED_KEYWORD("impliedKeyword"),
    /**
     * 'evidencePropagation' attribute
     */
    EVIDENCE_PROPAGATION("evidencePropagation"),
    /**
     * 'tag' attribute
     */
    TAG("tag"),
    /**
     * 'operation' attribute
     */
    OPERATION("operation"),
    /**
     * 'value' attribute
     */
    VALUE("value"),
    /**
     * 'regex' attribute
     */
    REGEX("regex");

    private final String m_name;

    /**
     * Enum constants are constructed before the enum's own static fields are initialized, so the
     * map lives in a nested holder class that is initialized on first use. A static map declared
     * directly in this enum would still be null here.
     */
    private TEFAttribute(String name) {
        m_name = name;
        TEFAttributeMap.s_tefAttributes.put(name, this);
    }

    /**
     * Returns the attribute name.
     *
     * @return attribute name
     */

    public String getName() {
        return m_name;
    }

    /**
     * Returns the attribute name.
     *
     * @return attribute name
     */

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Parses a String representing the TEF attribute name.
     *
     * @param tefAttribute TEF attribute name
     * @return TEFAttribute equivalent to TEF attribute name or null if unsuccessful
     */

    public static TEFAttribute parseTefAttribute(String tefAttribute) {
        // The lookup is exact and case-sensitive: "className" matches but "classname" returns
        // null. A null or unknown name also returns null rather than throwing.
        return TEFAttributeMap.s_tefAttributes.get(tefAttribute);
    }

    /**
     * Holder for the name-to-constant map. It is filled only by the enum constructor.
     */
    private static class TEFAttributeMap {
        private static final Map<String, TEFAttribute> s_tefAttributes = new HashMap<String, TEFAttribute>();
    }
}
