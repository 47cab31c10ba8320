package com.seldevia.cis.yvv.taxo;

/**
 * Atom corresponds to a specific string expression or an expression
 * pattern that is to be searched for within a document. A keyword atom
 * is a simple string expression. It corresponds to a keyword or phrase.
 * A pattern atom corresponds to a generic expression pattern. Atom
 * are used only with a community node. A weight is associated with an
 * atom to indicate how relevant this atom is to the specific category
 * that the atom is attached to.
 */
public interface Atom
{
	/**
	 * MAX_WEIGHT and WEIGHT_CERTAIN share the value 100.
	 */
	public static final int MAX_WEIGHT     = 100;
	public static final int WEIGHT_CERTAIN = 100;
    public static final int WEIGHT_HIGH    = 75;
    public static final int	WEIGHT_MEDIUM  = 50;
    public static final int	WEIGHT_LOW     = 15;
    /**
     * The exclude weight is far below every other weight here and differs from
     * Community.MUST_HAVE_WEIGHT (-22).
     */
    public static final int	WEIGHT_EXCLUDE = -100000;
    public static final int	WEIGHT_IGNORE  = 0;
}
