package com.seldevia.cis.yvv.util.buffer;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Collection;

/**
 * Provides various {@link ByteBuffer} or {@link CharBuffer} utility methods.
 *
 */
public class BufferUtil {

    /**
     * Gets the text as a {@link CharBuffer}.
     * @param textBuffer
     *     the buffer the text (i.e. a string containing UTF-16 characters) is built in [in/out]
     * @param text
     *     the text [in]
     */
    public static void putText(final String text,
                               final CharBuffer textBuffer) {

        // Any earlier content, position and limit are discarded before copying.
        textBuffer.clear();
        // Text longer than the buffer is cut to its capacity, e.g. 10 characters into a capacity-4
        // buffer keeps only the first 4.
        final int textBufferLimit = Math.min(text.length(),
                textBuffer.capacity());
        textBuffer.put(text,
                0,
                textBufferLimit);
        // Rewinds so the buffer reads from the first copied character up to the copied length.
        textBuffer.position(0);
        textBuffer.limit(textBufferLimit);
    }

    /**
     * Computes the total allocated capacity.
     * @param buffers
     *     list of buffers [in]
     * @return the total capacity of the specified buffers in bytes
     */
    public static long computeTotalCapacity(final Collection<ByteBuffer> buffers) {

        // Summed as long so many int capacities cannot overflow; an empty collection gives 0.
        long totalCapacity = 0L;

        for (final ByteBuffer buffer : buffers) {
            totalCapacity += buffer.capacity();
        }

        return totalCapacity;
    }

}
