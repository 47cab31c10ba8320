package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Class to read content from streams into buffers to pass to the extraction
 * routines.
 * 
 */
public class DocContentReader {
    /**
     * Chunk size per read call. A full 10000000-byte document needs at least 1000 reads, and more
     * if reads return short.
     */
    private static final int READ_BUFFER_CAPACITY = 10000;

    /** direct buffer holding the content read from a stream, reused per call */
    private final ByteBuffer m_streamContentBuffer;

    /** equals buffer size, used for storing the maximum content size */
    private final int m_streamContentBufferSize;

    /** intermediate buffer for reading from the stream */
    private final byte[] m_readBuffer;

    public DocContentReader(final CISProperties props) {
        // Capacity equals MAX_FILE_SIZE and is fixed for the life of this reader, so the default
        // costs 10000000 bytes of direct memory per instance.
        m_streamContentBufferSize = ServerProperty.MAX_FILE_SIZE.getIntValue(props);
        m_streamContentBuffer = DirectBufferManager.createDirectBuffer(m_streamContentBufferSize);
        m_readBuffer = new byte[READ_BUFFER_CAPACITY];
    }

    /**
     * call before readStream to know the max size of the returned buffer.
     */
    public int getMaxContentSize() {
        return m_streamContentBufferSize;
    }

    /**
     * Copies the contents from the InputStream to the ByteBuffer needed for
     * annotation.<br />
     * 
     * Note<br />
     * The returned byte buffer is the SAME byte buffer reused internally within
     * this class, successive calls to this method will refill and return the
     * same byte buffer instance. So the caller needs to use it and finish
     * before calling this method to obtain another byte buffer.
     * 
     * @throws IOException
     *             if reading fails or the input stream has more data than the
     *             allocated buffer.
     */
    public ByteBuffer readStream(final InputStream is) throws IOException, BufferOverflowException {
        // Resets position to 0 and limit to capacity, so a shorter previous document's limit
        // cannot truncate this one.
        m_streamContentBuffer.clear();
        int bytesRead = 0;
        try {
            // An empty stream returns -1 at once, which leaves a buffer with limit 0. A read of 0
            // bytes just loops again.
            int bytesReadNow = is.read(m_readBuffer);
            while (bytesReadNow != -1) {
                // Throws BufferOverflowException once the chunk exceeds the remaining space,
                // writing nothing from that chunk. A document of exactly capacity bytes still
                // fits.
                m_streamContentBuffer.put(m_readBuffer, 0, bytesReadNow);

                bytesRead += bytesReadNow;

                bytesReadNow = is.read(m_readBuffer);
            }
            // Limit before position: after reading 2500 bytes, limit is 2500 and position is 0, so
            // only those bytes are readable.
            m_streamContentBuffer.limit(bytesRead);
        } catch (BufferOverflowException boe) {
            // report an oversized document as an IOException

            final IOException ioe = new IOException(boe.getMessage());
            // Keeps the overflow as the cause. The stream is never closed here.
            ioe.initCause(boe);

            throw ioe;
        }
        m_streamContentBuffer.position(0);
        return m_streamContentBuffer;
    }
}
