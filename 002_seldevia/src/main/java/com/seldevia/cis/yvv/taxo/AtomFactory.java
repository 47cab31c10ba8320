package com.seldevia.cis.yvv.taxo;

import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LinguisticException;

import java.util.List;

/**
 * Creates the atoms that communities group by weight. Keyword and phrase atoms take a language and
 * may throw LinguisticException. Pattern atoms take no language and declare no checked exception.
 * A phrase can be given either as one string or as a list of words.
 */
public interface AtomFactory
{
    /**
     * Constructs new keyword atom.
     *
     * @param keyword       the content string (keyword or number)
     * @param language      content language
     * @param caseSensitive true - case sensitive, false - not case sensitive
     * @return the atom
     * @throws LinguisticException if an error occurs during validation
     */
    Atom createKeywordAtom(String keyword, Language language, boolean caseSensitive)
            throws LinguisticException;

    /**
     * Constructs new phrase atom.
     *
     * @param phrase          the content phrase
     * @param language        phrase language
     * @param caseSensitive   true - case sensitive, false - not case sensitive
     * @param maxWordDistance maximum word distance between the words of the phrase
     * @param ordered         true - words must be ordered in the phrase;
     *                        false - no order required
     * @return the atom
     * @throws LinguisticException if an error occurs during validation
     */
    Atom createPhraseAtom(String phrase, Language language,
                          boolean caseSensitive, int maxWordDistance, boolean ordered)
            throws LinguisticException;

    /**
     * Constructs new phrase atom.
     *
     * @param words           words that form the phrase
     * @param language        phrase language
     * @param caseSensitive   true - case sensitive, false - not case sensitive
     * @param maxWordDistance maximum word distance between the words of the phrase
     * @param ordered         true - words must be ordered in the phrase;
     *                        false - no order required
     * @return the atom
     * @throws LinguisticException if an error occurs during validation
     */
    Atom createPhraseAtom(List<String> words, Language language,
                              boolean caseSensitive, int maxWordDistance, boolean ordered)
            throws LinguisticException;

    /**
     * Constructs new pattern atom.
     *
     * @param pattern               regular expression pattern
     * @param namedPatternGroupList comma delimited list of named pattern groups
     * @return the atom
     */
    Atom createPatternAtom(String pattern, String namedPatternGroupList);

    /**
     * Same inputs as createPatternAtom, plus a PatternValidator whose acceptRegExp decides whether
     * the regular expression is acceptable.
     */
    Atom createValidatedPatternAtom(String pattern, String namedPatternGroupList, PatternValidator validator);
}
