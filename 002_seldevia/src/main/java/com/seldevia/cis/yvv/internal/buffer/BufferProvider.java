package com.seldevia.cis.yvv.internal.buffer;

/**
 * A class offering services to create and retrieve buffers.
 */
public class BufferProvider {

  /**
   * Returns a thread-local buffer.
   * @param bufferCapacity requested capacity in bytes of the buffer.
   * @param tlocal current thread-local data.
   * @param factory factory to create the buffer if needed.
   * @return the thread-local buffer.
   */
  public static <T> T getThreadLocalBuffer(
      final int bufferCapacity,
      final ThreadLocal<T> tlocal,
      final BufferFactory<T> factory) {
    T buffer = tlocal.get();
    // Only a thread's first call creates and stores the buffer; later calls reuse it, and the
    // assertion requires the same capacity on every call.
    if (buffer == null) {
      buffer = factory.create(bufferCapacity);
      tlocal.set(buffer);
    } else {
      factory.makeCompatible(buffer);
    }
    assert factory.getBufferCapacity(buffer) == bufferCapacity : "The capacity"
        + " of the buffer must not change (previous="
        + factory.getBufferCapacity(buffer) + ", asked=" + bufferCapacity + ")";
    return buffer;
  }

}
