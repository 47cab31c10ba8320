package com.seldevia.cis.yvv.taxo;

/**
 * Community is a structured group of atoms. Atoms are grouped
 * using specific weights.
 */
public interface Community
{
	/**
	 * Passing this marker as the weight to addAtom makes the atom must-have instead of weighting
	 * it.
	 */
	public static final int MUST_HAVE_WEIGHT = -22;

	Community addAtom(Atom a, int weight);
}
