/*
 * Prepares NIO buffers for tests: createTextBuffer gives a little-endian char view over a direct
 * byte buffer, and putRawContent fills a byte buffer with a file's bytes.
 */
package com.seldevia.cis.utiltest;

import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

/** Buffer utility class. For test only. */
public class UtilBuffer
{
    /**
     * Byte size passed to createDirectBuffer; the char view uses two bytes per char.
     */
    private static final int TEXT_BUFFER_SIZE = 1000000;

    public static CharBuffer createTextBuffer()
    {
        ByteBuffer textByteBuffer = DirectBufferManager.createDirectBuffer(TEXT_BUFFER_SIZE);
        // Must be set before asCharBuffer, because the view takes the byte order in effect when it
        // is created.
        textByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return textByteBuffer.asCharBuffer();
    }

    public static void putRawContent(ByteBuffer rawBuffer, File rawFile) throws IOException
    {
        InputStream rawInputStream = new FileInputStream(rawFile);
        try
        {
            // Writing starts at position zero. Afterwards the buffer is left at the end of the
            // data without a flip, so the caller flips it before reading. A file larger than the
            // remaining space makes put throw BufferOverflowException.
            rawBuffer.clear();
            byte[] readBuffer = new byte[50000];
            int readCount;
            while ((readCount = rawInputStream.read(readBuffer)) != -1)
            {
                rawBuffer.put(readBuffer, 0, readCount);
            }
        }
        finally
        {
            rawInputStream.close();
        }
    }
}
