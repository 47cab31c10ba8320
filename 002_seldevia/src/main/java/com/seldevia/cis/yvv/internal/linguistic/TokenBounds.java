package com.seldevia.cis.yvv.internal.linguistic;

/**
 * Represents the start/end chars positions of a token.
 */
public class TokenBounds
{
    private final int m_startIndex;
    private final int m_endIndex;

    /**
     * The end index is exclusive, so the token length is end minus start; (2, 5) covers chars 2, 3
     * and 4.
     */
    TokenBounds (int startIndex, int endIndex)
    {
        m_startIndex = startIndex;
        m_endIndex = endIndex;
    }

    /**
     * The token first char position;
     *
     * @return position of the first char forming the token.
     */
    public int getStartIndex()
    {
        return m_startIndex;
    }

    /**
     * The token end position.
     *
     * @return position just after the last char forming the token.
     */
    public int getEndIndex()
    {
        return m_endIndex;
    }
}
