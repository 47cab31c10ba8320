/*
 * Defines the mask symbols. Each symbol has the character written in a mask, a control code that
 * stands for it in parsed patterns, and a symbol object that tests input characters. The static
 * maps translate mask characters to codes and codes to symbols. An instance collects the symbols
 * used by a group of patterns so the compiler can check new patterns against them.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class ACSymbolSet
{
    public static final char ANY_SYMBOL = '.';
    private static final String ANY_STRING = "[.]";
    /**
     * The codes also serve as offsets in the compiled automaton, where the matcher adds DIGIT_CODE
     * or LATIN_LETTER_CODE to a state's base.
     */
    public static final char ANY_CODE = 0x00;

    private static final char DIGIT_SYMBOL = 'd';
    private static final String DIGIT_STRING = "[\\d]";
    public static final char DIGIT_CODE = 0x01;

    private static final char LATIN_LETTER_SYMBOL = 'l';
    private static final String LATIN_LETTER_STRING = "[\\l]";
    public static final char LATIN_LETTER_CODE = 0x02;

    public static final char CODE_MAX = LATIN_LETTER_CODE;

    public static final Map<Character, ACSymbol> SYMBOL_CODE_TO_SYMBOL_MAP =
            getSymbolCodeToSymbolMap();

    public static final Map<Character, Character> CHARACTER_TO_SYMBOL_CODE_MAP =
            getCharacterToSymbolCodeMap();

    /**
     * Only 'd' and 'l' are listed here; the validator adds '.' and backslash separately to its
     * allowed escapes.
     */
    private static final Collection<Character> SUPPORTED_SYMBOLS =
            Arrays.asList(DIGIT_SYMBOL, LATIN_LETTER_SYMBOL);

    private Map<Character, ACSymbol> m_symbols;

    public ACSymbolSet()
    {
        m_symbols = new HashMap<Character, ACSymbol>(5);
    }

    /**
     * Records every symbol code found in the pattern; repeats overwrite the same entry, so the set
     * holds each symbol once.
     */
    public void addSymbols(ACPattern pattern)
    {
        int patternLength = pattern.getLength();

        for (int i = 0; i < patternLength; i++)
        {
            char c = pattern.getCharacter(i);
            ACSymbol symbol = SYMBOL_CODE_TO_SYMBOL_MAP.get(c);
            if (symbol != null)
            {
                setSymbol(c, symbol);
            }
        }
    }

    public boolean isEmpty()
    {
        return m_symbols.isEmpty();
    }

    public Iterable<ACSymbol> getSymbols()
    {
        return m_symbols.values();
    }

    public ACSymbol getSymbol(char symbolCode)
    {
        return m_symbols.get(symbolCode);
    }

    /**
     * Builds a new list on each call, holding the set's symbols whose range covers c; for '5' in a
     * set with the digit and letter symbols, it holds only the digit symbol.
     */
    public Iterable<ACSymbol> getRepresentingSymbols(char c)
    {
        Collection<ACSymbol> representingSymbols = new ArrayList<ACSymbol>(5);

        for (ACSymbol symbol : m_symbols.values())
        {
            if (symbol.representsChar(c))
            {
                representingSymbols.add(symbol);
            }
        }

        return representingSymbols;
    }

    public static Collection<Character> getSupportedSymbols()
    {
        return SUPPORTED_SYMBOLS;
    }

    private static Map<Character, ACSymbol> getSymbolCodeToSymbolMap()
    {
        Map<Character, ACSymbol> symbols = new HashMap<Character, ACSymbol>(6);

        symbols.put(ANY_CODE, new ACAnySymbol(ANY_CODE, ANY_STRING));
        symbols.put(DIGIT_CODE, new ACRangeSymbol('0', '9', DIGIT_CODE, DIGIT_STRING));
        symbols.put(LATIN_LETTER_CODE, new ACRangeSymbol('a', 'z', LATIN_LETTER_CODE, LATIN_LETTER_STRING));

        return Collections.unmodifiableMap(symbols);
    }

    private static Map<Character, Character> getCharacterToSymbolCodeMap()
    {
        Map<Character, Character> symbolCodes = new HashMap<Character, Character>(6);

        symbolCodes.put(ANY_SYMBOL, ANY_CODE);
        symbolCodes.put(DIGIT_SYMBOL, DIGIT_CODE);
        symbolCodes.put(LATIN_LETTER_SYMBOL, LATIN_LETTER_CODE);

        return Collections.unmodifiableMap(symbolCodes);
    }

    private void setSymbol(char symbolCode, ACSymbol symbol)
    {
        m_symbols.put(symbolCode, symbol);
    }
}
