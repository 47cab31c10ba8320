package com.seldevia.cis.yvv.taxo;

/**
 * Defines a pattern matcher engine, that could help handling
 * TEF <code>atoms</code> interpretation during TEF files loading, or any
 * place a pattern matcher may be needed
 *
 */
public interface PatternDetector {
    /**
     * Checks if a given <code>expression</code> is a pattern definition
     *
     * @param expression
     * @return <code>true</code> if <code>expression</code> is a pattern definition, <code>false</code> otherwise
     */
    boolean isPatternDefinition(String expression);

    /**
     * Returns pattern string used for pattern definition
     * <p/>
     * If <code>atom</code> is not a pattern definition, then the same
     * <code>atom</code> is simply returned unchanged
     *
     * @param atom
     * @return pattern string associated to current atom, or atom expression if not atom definition
     */
    String getPattern(String atom);
}
