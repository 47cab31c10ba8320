package com.seldevia.cis.yvv.taxo.atom;

/**
 * Represents the keyword-based atom.
 */
public interface KeywordAtom extends Atom
{

    /**
     * Returns the keyword that this atom matches in the language model.
     */
    public String getKeyword();

    /**
     * Indicates whether stemming was used for this keyword
     */
    public boolean isStemmingEnabled();

}
