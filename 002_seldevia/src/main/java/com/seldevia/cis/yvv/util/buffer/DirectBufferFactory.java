package com.seldevia.cis.yvv.util.buffer;

import java.nio.ByteBuffer;

/**
 * A factory of direct buffers.
 *
 */
public interface DirectBufferFactory {

    /**
     * Creates a direct buffer (memory mapping an address space in the kernel of the operating system).
     * @param capacity
     *     the buffer capacity [in]
     * @return the direct byte buffer just created
     */
    ByteBuffer createDirectBuffer(final int capacity);

}
