package com.seldevia.cis.yvv.util.buffer;

import java.nio.ByteBuffer;

/**
 * Allocates memory mapping buffers from memory of the kernel of the operating system that can be reused among threads
 * without freeing them.
 *
 */
public class DirectBufferManager {

    /** The buffer factory shared by the whole JVM. */
    private static volatile DirectBufferFactory s_bufferFactory = new ThreadBufferFactory();

    /**
     * Sets the direct buffer factory.
     * @param bufferFactory
     *     the direct buffer factory
     */
    public static void setDirectBufferFactory(final DirectBufferFactory bufferFactory) {

        // Checked only with assertions enabled; a null factory would otherwise fail with a
        // NullPointerException at the next createDirectBuffer call.
        assert bufferFactory != null;

        // The field is volatile so a factory set by one thread is seen by later calls on every
        // thread.
        s_bufferFactory = bufferFactory;
    }

    /**
     * Creates (i.e. allocates or reuses) a direct buffer (memory mapping an address space in the kernel of the
     * operating system).
     * @param capacity
     *     the buffer capacity [in]
     * @return the just created direct byte buffer
     */
    public static ByteBuffer createDirectBuffer(final int capacity) {

        return s_bufferFactory.createDirectBuffer(capacity);
    }

}
