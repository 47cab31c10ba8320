package com.seldevia.cis.yvv.internal.linguistic;

import java.nio.CharBuffer;

/**
 * A token reader can be requested to move along the tokens, incrementing an internal position counter.
 * <p/>
 * A token reader internally keeps a position into the buffer of tokens.
 */
public class TokenBufferReader
{
    // represents an empty token (consecutive token separators)
    public static final TokenBounds TOKEN_EMPTY = new TokenBounds (-1, 0);

    // the position of the next token to read
    private int m_index;

    private final CharBuffer m_tokenBuffer;

    private final int m_length;

    /**
     * Constructor.
     *
     * @param tokenBuffer the buffer containing the tokens to be read
     */
    public TokenBufferReader (final CharBuffer tokenBuffer)
    {
        // Reads use absolute indices from 0 up to the limit, so the buffer is expected to be
        // flipped, with position 0.
        assert tokenBuffer.position() == 0;
        
        m_tokenBuffer = tokenBuffer;
        m_length = tokenBuffer.limit();
        m_index = 0;
    }

    /**
     * Get the next token found in the token buffer and positions the buffer on next one.
     * <p/>
     *
     * @return the token with its start/end positions, or null if there is no more token to process
     */
    public TokenBounds next()
    {
        // Tokens end with '\0'. For the chars a b \0 \0 c \0 the calls return (0,2), TOKEN_EMPTY,
        // (4,5), then null.
        if (m_index >= m_length)
        {
            return null;
        }

        // detect consecutive separator chars
        char c = m_tokenBuffer.get (m_index);
        
        if (c == '\0')
        {
            // set the reader on next token
            ++m_index;

            // A single shared instance, so callers can test for it by identity.
            return TOKEN_EMPTY;
        }

        // first char of the token
        final int startIndex = m_index++;

        while (true)
        {
            try
            {
                // Absolute get does not move the buffer position; it throws once the index reaches
                // the limit.
                c = m_tokenBuffer.get (m_index);
            }
            catch (final IndexOutOfBoundsException e)
            {
                // Chars after the last separator form no complete token and are not returned; the
                // reader reports the end instead.
                assert (m_index == m_length);

                return null;
            }

            if (c == '\0')
            {
                // the token ends at a word separator
                break;
            }

            // continue to next char
            ++m_index;
        }

        // position of the separator ending the token
        final int endIndex = m_index;

        // indicate next position to search from
        ++m_index;

        return new TokenBounds (startIndex, endIndex);
    }

    /**
     * Returns a string representation of the underlying token buffer.
     *
     * @return the string representation of the token buffer
     */
    @Override
    public String toString()
    {
        return m_tokenBuffer.toString();
    }
}
