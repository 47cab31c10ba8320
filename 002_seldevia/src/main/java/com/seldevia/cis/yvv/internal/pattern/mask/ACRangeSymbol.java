/*
 * Symbol matching an inclusive character range, such as '0'..'9' for digits; in parsed patterns it
 * is identified by its code, and it prints as its symbol string.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

class ACRangeSymbol implements ACSymbol
{
    private char m_charMin;
    private char m_charMax;
    private char m_code;
    private String m_symbolString;

    ACRangeSymbol(char charMin, char charMax, char code, String symbolString)
    {
        m_charMin = charMin;
        m_charMax = charMax;
        m_code = code;
        m_symbolString = symbolString;
    }

    public boolean representsChar(char c)
    {
        return (m_charMin <= c && c <= m_charMax);
    }

    public char getCode()
    {
        return m_code;
    }

    @Override
    public String toString()
    {
        return m_symbolString;
    }
}
