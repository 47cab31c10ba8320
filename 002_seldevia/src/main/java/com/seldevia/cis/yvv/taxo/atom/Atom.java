package com.seldevia.cis.yvv.taxo.atom;

import com.seldevia.cis.yvv.taxo.Node;

/**
 * This class represents base class for all low-level criteria, that can be used in the taxonomy
 * classification rules.
 */
public interface Atom extends Node
{

    /**
     * Maximum possible weight for atom
     */
    public static final int MAX_WEIGHT = 100;
    /**
     * Certain weighted atom that always gives the maximum score (100)
     */
    public static final int WEIGHT_CERTAIN = (MAX_WEIGHT * 0x64) / 0x64;
    /**
     * Weighted atom that has "high weight" for category
     */
    public static final int WEIGHT_HIGH = (MAX_WEIGHT * 0x4b) / 0x64;
    /**
     * Weighted atom that has "medium weight" for category
     */
    public static final int WEIGHT_MEDIUM = (MAX_WEIGHT * 0x32) / 0x64;
    /**
     * Weighted atom that has "low weight" for category
     */
    public static final int WEIGHT_LOW = (MAX_WEIGHT * 0xf) / 0x64;
    /**
     * Weighted atom that is used to exclude a document from the category independently on the
     * presence of the other atoms inside document
     */
    public static final int WEIGHT_EXCLUDE = -100000;
    /**
     * Weighted atom that is used to ignore a document independently on the presence of the other
     * atoms inside document
     */
    public static final int WEIGHT_IGNORE = 0;
    /**
     * Magic number for atoms that are required.
     */
    public static final int WEIGHT_REQUIRED = -22;

}
