package com.seldevia.cis.yvv.internal.linguistic;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class TokenOffsetBufferReader
{
    private final ByteBuffer m_tokenOffsetBuffer;

    /**
     *
     * @param tokenOffsetBuffer an 4-bytes integer per token
     */
    public TokenOffsetBufferReader(ByteBuffer tokenOffsetBuffer)
    {
        m_tokenOffsetBuffer = tokenOffsetBuffer;
    }

    /**
     * Read the next token offset.
     *
     * @return the offset, or -1 if the buffer has no more offsets
     */
    public int next()
    {
        try
        {
            // Relative read: it advances the buffer position by 4 bytes, so the buffer itself
            // holds the reader state. Fewer than 4 remaining bytes count as the end.
            return m_tokenOffsetBuffer.getInt();
        }
        catch (BufferUnderflowException e)
        {
            return -1;
        }
    }
}
