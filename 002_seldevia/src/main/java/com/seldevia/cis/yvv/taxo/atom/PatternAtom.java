package com.seldevia.cis.yvv.taxo.atom;

/**
 * Represents the pattern-based atom.
 */
public interface PatternAtom extends Atom
{

    /**
     * Returns the human-friendly name, associated with that atom
     */
    public String getName();

    /**
     * Returns the pattern text, considered by this atom
     */
    public String getPattern();

    /**
     * Indicates whether getPattern() is matched with letter case respected; the AtomFactory
     * methods take no case argument.
     */
    public boolean isCaseSensitive();

    /**
     * Returns a validator, that may be used to validate the pattern, represented by this atom. This
     * method should guarantee that the pattern returned by the
     * {@link com.seldevia.cis.yvv.taxo.atom.PatternAtom#getPattern()} should be considering by
     * the validator, returned by this method, unless this method returns <code>null</code>.
     * <p>
     * If this method returns <code>null</code> - the validation is unsupported for this pattern
     * (e.g. because it was a "plain" regexp that was not declared as "configurable pattern" in the
     * taxonomy definitions)
     */
    public PatternValidator getValidator();

}
