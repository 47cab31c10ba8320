package com.seldevia.cis.yvv.taxo.atom;

import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;

import java.util.List;

/**
 * A factory, that allows to create atoms.
 */
public interface AtomFactory
{

    /**
     * Creates the keyword-based atom for matching some keyword in the language model
     */
    public Atom createKeywordAtom(String keyword, Language language, boolean stemmingEnabled)
            throws LinguisticException;

    /**
     * Creates phrase-based atom for matching a given combination of words in some specific order.
     * The phrase data is specified as one string, that will be parsed into a set of individual
     * keyword atoms.
     */
    public Atom createPhraseAtom(String phrase, Language language, boolean ordered,
            int proximity, boolean stemmingEnabled) throws LinguisticException;

    /**
     * Creates phrase-based atom for matching a given combination of words in some specific order.
     * The phrase data is specified as a list of strings representing a set of individual keyword
     * atoms.
     */
    public Atom createPhraseAtom(List<String> phraseWords, Language language, boolean ordered,
            int proximity, boolean stemmingEnabled) throws LinguisticException;

    /**
     * Creates pattern-based atom for matching the regular expression pattern in the language model
     */
    public PatternAtom createPatternAtom(String name, String pattern);

    /**
     * Creates pattern-based atom for matching the regular expression pattern in the language model.
     * The validator is guaranteed to work with the same regular expression, that will be matched by
     * the atom
     */
    public PatternAtom createValidatedPatternAtom(String name, String pattern,
            PatternValidator validator);

}
