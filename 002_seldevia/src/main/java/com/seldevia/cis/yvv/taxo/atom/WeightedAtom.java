/*
 * Pairs an atom with an integer weight and a required flag, each readable through a getter.
 */
package com.seldevia.cis.yvv.taxo.atom;

import com.seldevia.cis.yvv.taxo.Node;

/**
 * Represents a weighted atom. 
 */
public interface WeightedAtom extends Node
{
    public Atom getAtom();
    public boolean isRequired();
    public int getWeight();
}
