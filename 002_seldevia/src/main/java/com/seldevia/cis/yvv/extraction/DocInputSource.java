package com.seldevia.cis.yvv.extraction;

import java.util.HashMap;
import java.util.Map;

/**
 * The input of the {@link DocAnalyzer} (text of document, object attributes of document, or both).
 */
public enum DocInputSource {
    TEXT_ONLY("text_only"),
    ATTRIBUTES_ONLY("attributes_only"),
    ATTRIBUTES_AND_TEXT("attributes_and_text");

    /**
     * Keeps the different values of this enumeration type based on their String representation.
     */
    private static interface DocInputSourceMap {
        /**
         * The map sits in a nested interface because an enum constructor may not read the enum's
         * own static fields. The nested type's MAP is initialized on first use, before the first
         * constant registers itself.
         */
        Map<String, DocInputSource> MAP = new HashMap<String, DocInputSource>();
    }

    private DocInputSource(String strRepresentation) {
        DocInputSourceMap.MAP.put(strRepresentation, this);
    }

    public boolean requiresTextProcessing() {
        // ATTRIBUTES_AND_TEXT passes both this check and requiresAttributeProcessing().
        return this != ATTRIBUTES_ONLY;
    }

    public boolean requiresAttributeProcessing() {
        return this != TEXT_ONLY;
    }

    /**
     * If the given text corresponds to a (String) representation of a value of this enumeration type, then this value is returned,
     * otherwise {@code null} is returned.
     *
     * @param strRepresentation The text to test.
     * @return The corresponding value of this enumeration type.
     */
    public static DocInputSource parseDocInputSource(String strRepresentation) {
        // Matching is exact and case-sensitive. Unknown or null input yields null.
        return DocInputSourceMap.MAP.get(strRepresentation);
    }
}
