package com.seldevia.cis.yvv.internal.linguistic;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.internal.buffer.BufferFactory;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

/**
 * Groups the various buffers used by the tokenizers.
 */
public class TokenizationBuffers
{
    // the words identified in the text
    private final CharBuffer m_wordsBuffer;

    // the 4-bytes start char offset of each token
    private final ByteBuffer m_offsetsBuffer;

    private boolean m_useExpansionsBuffer;

    // must be built only if the tokenizer produces the expansions
    private CharBuffer m_expansionsBuffer;

    /**
     * Constructor.
     *
     * @param buffersCapacity capacity, in bytes, of the words buffer
     * @param useExpansionsBuffer whether a buffer used to store token expansions is allocated
     */
    public TokenizationBuffers (int buffersCapacity, boolean useExpansionsBuffer)
    {
        assert (buffersCapacity > 0);

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug (this, "Creating tokenization buffers (capacity="+buffersCapacity+", useExpansionsBuffer="+useExpansionsBuffer+")");
        }
        
        // the buffer of 2-bytes words
        final ByteBuffer wordsByteBuffer = DirectBufferManager.createDirectBuffer (buffersCapacity);

        // The byte order must be set before asCharBuffer(), because the char view takes the order
        // in effect when it is created.
        wordsByteBuffer.order (ByteOrder.LITTLE_ENDIAN);

        m_wordsBuffer = wordsByteBuffer.asCharBuffer();

        // the buffer containing the absolute start char offset (4 bytes) of each token contained in the words buffer
        m_offsetsBuffer = DirectBufferManager.createDirectBuffer ((buffersCapacity / 5) *4);
        // Offsets take 4 bytes per token and are sized (capacity / 5) * 4: a capacity of 1003
        // bytes gives 800 bytes, room for 200 offsets.
        m_offsetsBuffer.order (ByteOrder.LITTLE_ENDIAN);

        // have a single place checking the 'expansions' buffer creation condition
        useExpansionsBuffer (useExpansionsBuffer);
    }

    public CharBuffer getWordsBuffer()
    {
        return m_wordsBuffer;
    }

    public ByteBuffer getOffsetsBuffer()
    {
        return m_offsetsBuffer;
    }

    /**
     * Get the expansions buffer if declared as used.
     *
     * @return NULL if not used
     */
    public CharBuffer getExpansionsBuffer()
    {
        // After the flag is switched off the buffer stays allocated but is hidden, and null is
        // returned.
        assert (!m_useExpansionsBuffer || m_expansionsBuffer != null);

        return (m_useExpansionsBuffer ? m_expansionsBuffer : null);
    }


    /**
     * Get the maximum number of bytes these buffers can store.
     *
     * @return the capacity, in number of bytes
     */
    public int getCapacity()
    {
        // The char view floors odd byte counts: a capacity of 1001 bytes gives 500 chars, reported
        // here as 1000 bytes.
        return (m_wordsBuffer.capacity() * 2);
    }

    /**
     * Set whether the tokenization buffers use the expansions buffer or not.
     * 
     * @param useExpansionsBuffer if true set a expansions buffer is allocated for them
     */
    private void useExpansionsBuffer(boolean useExpansionsBuffer)
    {
        m_useExpansionsBuffer = useExpansionsBuffer;
        
        // Allocated lazily, at most once, with the same byte size as the words buffer; switching
        // the flag off keeps it for later reuse.
        if (m_useExpansionsBuffer && m_expansionsBuffer == null)
        {
            // the buffer containing the expansions
            final ByteBuffer expansionsByteBuffer = DirectBufferManager
                    .createDirectBuffer (m_wordsBuffer.capacity() * 2);

            expansionsByteBuffer.order (ByteOrder.LITTLE_ENDIAN);

            m_expansionsBuffer = expansionsByteBuffer.asCharBuffer();
        }
    }

    /**
     * Factory for creating TokenizationBuffers.
     *
     */
    public static class TokenizationBuffersFactory implements BufferFactory<TokenizationBuffers>
    {
        private final boolean m_useExpansionsBuffer;

        public TokenizationBuffersFactory(boolean useExpansionsBuffer)
        {
            m_useExpansionsBuffer = useExpansionsBuffer;
        }
        
        public TokenizationBuffers create(int bufferCapacity)
        {
            return new TokenizationBuffers (bufferCapacity, m_useExpansionsBuffer);
        }

        public void makeCompatible(TokenizationBuffers buffer)
        {
            // Lets a pooled instance be reused with this factory's setting, allocating the
            // expansions buffer only if it is now needed.
            buffer.useExpansionsBuffer (m_useExpansionsBuffer);
        }

        public int getBufferCapacity(TokenizationBuffers buffers)
        {
            return buffers.getCapacity();
        }
    }
}
