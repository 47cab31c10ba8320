package com.seldevia.cis.yvv.taxo.atom;

/**
 * Represents an entity that is able to validate the regular expression patterns from the certain
 * class.
 */
public interface PatternValidator
{

    /**
     * Returns <code>true</code> if the regular expression pattern, given as an argument, is
     * acceptable for the configuration, represented by this validator.
     */
    public boolean acceptRegExp(String regExp);

}
