package com.seldevia.cis.yvv.internal.taxo.tef.constant;

import com.seldevia.cis.yvv.taxo.expression.CloseCategoryRefExpression;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * TEF constants.
 */
public class TEFConstants {
    /**
     * Prefix for implied keywords.
     */
    public static final String KEYWORD_IMPLIED = "@implied";

    /**
     * Evidence propagation type that maps to the children of a taxonomy or category.
     */
    public static final String EVIDENCE_PROPAGATION_CHILD = "@child";

    /**
     * Evidence propagation type that maps to the parent of a taxonomy or category.
     */
    public static final String EVIDENCE_PROPAGATION_PARENT = "@parent";

    /**
     * Key for the qualifiers evaluation policy.
     */
    public static final String QUALIFIER_EVALUATION_POLICY = "qualifiers_evaluation_policy";

    /**
     * Confidence value that turns the confidence off.
     */
    private static final String OFF = "off";

    /**
     * Default On-Target Threshold.
     */
    public static final String ON_TARGET_THRESHOLD_DEFAULT = "75";

    /**
     * Default Candidate Threshold.
     */
    public static final String CANDIDATE_THRESHOLD_DEFAULT = "50";

    /**
     * Both maps are unmodifiable, and they are built during class initialization, before any parse
     * method can run.
     */
    private static final Map<String, Integer> CONFIDENCE_MAP = initConfidenceMap();
    private static final Map<String, CloseCategoryRefExpression.CloseCatRefType> EVIDENCE_PROPAGATION_TYPE_MAP =
            initEvidencePropagationTypeMap();

    /**
     * Returns <code>true</code> if TEF confidence is enabled or <code>false</code> if disabled.
     *
     * @param tefConfidence TEF confidence
     * @return <code>true</code> if TEF confidence is enabled or <code>false</code> if disabled
     */

    public static boolean isConfidenceEnabled(String tefConfidence) {
        assert tefConfidence != null;

        // Only the literal "off" (any case) disables confidence. A numeric "0" still counts as
        // enabled, even though parseConfidence gives both the value 0.
        return !OFF.equalsIgnoreCase(tefConfidence);
    }

    /**
     * Returns an int representing the TEF confidence. The TEF confidences are as follows: certain (100), high (75), medium (50), low
     * (15), turn off (0) or a number between -100 to 100.
     *
     * @param tefConfidence TEF confidence
     * @return an int representing the TEF confidence
     * @throws IllegalArgumentException if invalid input
     */

    public static int parseConfidence(String tefConfidence) throws IllegalArgumentException {
        assert tefConfidence != null;

        // convert all confidence to lowercase to ignore case
        tefConfidence = tefConfidence.toLowerCase(Locale.ENGLISH);

        /* check if confidence is 1 of the strings */
        Integer confidence = CONFIDENCE_MAP.get(tefConfidence);
        // Named values skip the range check below. That is how "exclude" (-100000) is returned
        // even though it lies outside -100..100.
        if (confidence == null) {
            /* check if confidence is a number between -100 to 100 */
            boolean valid;
            try {
                confidence = new Integer(tefConfidence);
                // Numeric input must be a plain integer within -100..100 inclusive. For example,
                // "-30" gives -30, while "150", "12.5" and " 50" all throw
                // IllegalArgumentException.
                valid = -100 <= confidence && confidence <= 100;
            } catch (NumberFormatException e) {
                valid = false;
            }
            if (!valid) {
                /* invalid confidence */
                throw new IllegalArgumentException("Invalid confidence (" + tefConfidence + ")");
            }
        }
        return confidence;
    }

    /**
     * Returns a CloseCatRefType representing the TEF evidence propagation type. Valid TEF evidence type values:
     * <ul>
     * <li>{@link #EVIDENCE_PROPAGATION_CHILD}</li>
     * <li>{@link #EVIDENCE_PROPAGATION_PARENT}</li>
     * </ul>
     *
     * @param tefEvidencePropagationType TEF evidence propagation type
     * @return CloseCatRefType representing the TEF evidence type or null if invalid
     */

    public static CloseCategoryRefExpression.CloseCatRefType parseEvidencePropagationType(String tefEvidencePropagationType) {
        assert tefEvidencePropagationType != null;

        // convert to lowercase to ignore case
        tefEvidencePropagationType = tefEvidencePropagationType.toLowerCase(Locale.ENGLISH);

        // "@CHILD" gives OR_CHILDREN and "@parent" gives PARENT. Any other value returns null
        // instead of throwing.
        return EVIDENCE_PROPAGATION_TYPE_MAP.get(tefEvidencePropagationType);
    }

    /**
     * "low" and "supporting" both map to 15. "exclude" and "required" map to values that numeric
     * input can never produce.
     */
    private static Map<String, Integer> initConfidenceMap() {
        Map<String, Integer> confidenceMap = new HashMap<String, Integer>();
        confidenceMap.put("certain", 100);
        confidenceMap.put("high", 75);
        confidenceMap.put("medium", 50);
        confidenceMap.put("low", 15);
        confidenceMap.put("supporting", 15);
        confidenceMap.put("exclude", -100000);
        confidenceMap.put(OFF, 0);
        confidenceMap.put("required", -22);
        return Collections.unmodifiableMap(confidenceMap);
    }

    private static Map<String, CloseCategoryRefExpression.CloseCatRefType> initEvidencePropagationTypeMap() {
        Map<String, CloseCategoryRefExpression.CloseCatRefType> evidencePropagationTypeMap =
                new HashMap<String, CloseCategoryRefExpression.CloseCatRefType>();
        evidencePropagationTypeMap.put(EVIDENCE_PROPAGATION_CHILD, CloseCategoryRefExpression.CloseCatRefType.OR_CHILDREN);
        evidencePropagationTypeMap.put(EVIDENCE_PROPAGATION_PARENT, CloseCategoryRefExpression.CloseCatRefType.PARENT);
        return Collections.unmodifiableMap(evidencePropagationTypeMap);
    }
}
