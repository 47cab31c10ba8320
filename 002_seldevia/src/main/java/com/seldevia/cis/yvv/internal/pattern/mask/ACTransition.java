/*
 * Edge of the trie: the character or symbol code that is read and the state it leads to.
 */
package com.seldevia.cis.yvv.internal.pattern.mask;

class ACTransition
{
    private char m_character;
    private ACState m_nextState;

    ACTransition(char character, ACState nextState)
    {
        m_character = character;
        m_nextState = nextState;
    }

    public char getCharacter()
    {
        return m_character;
    }

    public ACState getNextState()
    {
        return m_nextState;
    }

    @Override
    public String toString()
    {
        String characterString;
        // Codes up to CODE_MAX are printed as numbers, so a digit-code edge to state 4 reads
        // T([1]->4) while a literal edge reads T(a->3).
        if (m_character <= ACSymbolSet.CODE_MAX)
        {
            characterString = "[" + (int)m_character + "]";
        }
        else
        {
            characterString = m_character + "";
        }

        return "T(" + characterString + "->" + m_nextState.getId() + ")";
    }
}
