package com.seldevia.cis.yvv.taxo.atom;

import com.seldevia.cis.yvv.internal.taxo.impl.KeywordAtomImpl;

import java.util.List;

/**
 * Represents the phrase-based atom.
 */
public interface PhraseAtom extends Atom
{

    /**
     * Returns the phrase that is considered by this atom
     */
    public String getPhrase();

    /**
     * Returns the individual keyword atoms that the phrase was parsed into.
     */
    List<KeywordAtomImpl> getPhraseKeywords();

    /**
     * Indicates whether the phrase words must appear in their given order.
     */
    boolean isOrdered();

    /**
     * Returns the proximity value, defined for this phrase
     */
    public int getProximity();

    /**
     * Indicates whether stemming was used for this phrase
     */
    public boolean isStemmingEnabled();
}
