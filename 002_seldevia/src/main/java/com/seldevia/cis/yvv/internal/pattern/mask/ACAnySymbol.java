package com.seldevia.cis.yvv.internal.pattern.mask;

/**
 * Symbol that represents any character.
 * 
 */
class ACAnySymbol implements ACSymbol
{
	private char m_code;
	
	private String m_symbolString;
	
	/**
	 * Because representsChar accepts every char, this symbol conflicts with any sibling transition
	 * when conflicts are checked.
	 */
	ACAnySymbol(char code, String symbolString)
	{
		m_code = code;
		m_symbolString = symbolString;
	}
	
	public boolean representsChar(char c)
	{
		// This symbol is a AnyChar replacement
		// So that it represents all chars
		return true;
	}

	public char getCode()
	{
		return m_code;
	}
	
	public String toString()
	{
		return m_symbolString;
	}
}
