package com.seldevia.cis.yvv.taxo.expression;

import com.seldevia.cis.yvv.taxo.atom.Atom;
import com.seldevia.cis.yvv.taxo.atom.WeightedAtom;

import java.util.Collection;

/**
 * Represents community expression. This expression is a set of weighted atoms, that are considered
 * as belonging to the same group in expression definitions and should always be used together (so
 * one may not use some "atom" but exclude its sybling "atom"s, for example - this group of "atoms"
 * is in this sense similar to the expression community). The community expression is used
 * for handling synonyms. For synonym "group" the relation between the synonyms
 * is symmetric and transitive
 */
public interface Community extends Expression
{

    /**
     * Atoms added here form one synonym group and are used together, never singly; the return
     * value allows chaining.
     */
    public Community addAtom(Atom atom, int weight);

    /**
     * Each entry pairs an atom with its weight.
     */
    public Collection<? extends WeightedAtom> getWeightedAtoms();

}
