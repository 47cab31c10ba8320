/*
 * Parses a mask string into a list of characters in which each symbol is replaced by its control
 * code from ACSymbolSet. It also answers whether symbols clash with literal characters, either
 * within the pattern itself or against a given symbol set.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

import java.util.ArrayList;
import java.util.List;

class ACPattern
{
    private List<Character> m_characters;
    private boolean m_symbolic;

    ACPattern(String pattern)
    {
        parse(pattern);
    }

    public int getLength()
    {
        return m_characters.size();
    }

    public char getCharacter(int index)
    {
        return m_characters.get(index);
    }

    public boolean isSymbolic()
    {
        return m_symbolic;
    }

    /**
     * A conflict is a symbol code at one position whose symbol represents a character at another
     * position; "\d5" conflicts because the digit symbol covers '5'.
     */
    public boolean hasSymbolConflict()
    {
        int length = getLength();
        for (int i = 0; i < length; i++)
        {
            char c = getCharacter(i);
            ACSymbol symbol = ACSymbolSet.SYMBOL_CODE_TO_SYMBOL_MAP.get(c);
            if (symbol != null && hasCharacterRepresentedBy(symbol, i))
            {
                return true;
            }
        }
        return false;
    }

    public boolean hasSymbolConflict(ACSymbolSet symbolSet)
    {
        for (ACSymbol symbol : symbolSet.getSymbols())
        {
            if (hasCharacterRepresentedBy(symbol, -1))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An unescaped '.' becomes ANY_CODE. An escaped 'd' or 'l' becomes DIGIT_CODE or
     * LATIN_LETTER_CODE, an escaped '.' or any other escaped character stays literal, and an
     * unescaped 'd' is plain 'd'. A trailing lone backslash is dropped. For example "a\.b.\d"
     * yields a, '.', b, ANY_CODE, DIGIT_CODE.
     */
    private void parse(String pattern)
    {
        m_symbolic = false;
        int patternLength = pattern.length();
        List<Character> characters = new ArrayList<Character>(patternLength);
        boolean escapedChar = false;

        for (int i = 0; i < patternLength; i++)
        {
            char c = pattern.charAt(i);
            if (escapedChar || c == ACSymbolSet.ANY_SYMBOL)
            {
			    if (escapedChar && c == ACSymbolSet.ANY_SYMBOL)
				{
                	escapedChar = false;
				}
                else
				{
		            Character symbolCode = ACSymbolSet.CHARACTER_TO_SYMBOL_CODE_MAP.get(c);
		            if (symbolCode != null)
		            {
		                c = symbolCode;
		                m_symbolic = true;
		            }
		            escapedChar = false;
				}
			}
            else if (c == '\\')
            {
                escapedChar = true;
                continue;
            }
            characters.add(c);
        }

        m_characters = characters;
    }

    /**
     * skippedIndex keeps a symbol from being tested against its own position; -1 skips nothing.
     */
    private boolean hasCharacterRepresentedBy(ACSymbol symbol, int skippedIndex)
    {
        int length = getLength();
        for (int i = 0; i < length; i++)
        {
            if (i != skippedIndex && symbol.representsChar(getCharacter(i)))
            {
                return true;
            }
        }
        return false;
    }
}
