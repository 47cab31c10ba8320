/*
 * Immutable record of one category assignment: category name, confidence, strength and an optional
 * target attribute. The shorter constructors chain to the full one, defaulting strength to UNKNOWN
 * and the target attribute to null, and the accessors assert that strength is known before it is
 * asked whether the assignment is on target.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

public class CatAssign
{

    enum Strength {
        CANDIDATE, ONTARGET, UNKNOWN;
    }

    final String name;

    final int confidence;

    final Strength strength;

    final String targetAttr;

    /**
     * Constructs a {@code CatAssign} of UNKNOWN strength.
     */
    CatAssign(String name,
              int confidence)
    {
        this(name,
             confidence,
             Strength.UNKNOWN);
    }

    /**
     * Constructs a {@code CatAssign} without target attribute.
     */
    CatAssign(
              String name,
              int confidence,
              Strength strength)
    {
        this(name,
             confidence,
             strength,
             null);
    }

    CatAssign(
              String name,
              int confidence,
              Strength strength,
              String targetAttr)
    {
        this.name = name;
        this.confidence = confidence;
        this.strength = strength;
        this.targetAttr = targetAttr;
    }

    /**
     * @return category name.
     */
    String getName()
    {
        return name;
    }

    int getConfidence()
    {
        return confidence;
    }

    /**
     * The assertion runs only when assertions are enabled; without them an UNKNOWN strength simply
     * yields false.
     */
    boolean isOnTarget()
    {
        assert strength != Strength.UNKNOWN;
        return strength == Strength.ONTARGET;
    }

    /**
     * @return target attribute name if it exists, {@code null} otherwise.
     */
    String getTargetAttr()
    {
        // The target attribute is only meaningful for on-target assignments, and going through
        // isOnTarget also asserts that the strength is known.
        assert isOnTarget();
        return targetAttr;
    }

    /**
     * The target attribute is left out of the text.
     */
    public String toString()
    {
        return "[category name: "
                + name
                + ", confidence: "
                + confidence
                + ", strength "
                + strength
                + "]";
    }
}
