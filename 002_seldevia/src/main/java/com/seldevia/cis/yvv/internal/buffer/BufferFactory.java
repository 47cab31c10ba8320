package com.seldevia.cis.yvv.internal.buffer;

/**
 * Factory to create new {@link Buffer Buffers}.
 */
public interface BufferFactory<T> {

  /**
   * Creates a new {@link Buffer}.
   * @param bufferCapacity capacity (in <em>bytes</em>) of the buffer to create.
   * @return a new buffer.
   */
  T create(int bufferCapacity);

  /**
   * Makes the given buffer "compatible" , i.e. ready for use.
   * @param buffer the buffer to be made compatible.
   */
  void makeCompatible(T buffer);

  /**
   * Returns the capacity in <em>bytes</em> of the given {@link Buffer}.
   * @param buffer the {@link Buffer} from which to retrieve the capacity value.
   * @return the capacity in <em>bytes</em> of the <code>buffer</code>.
   */
  int getBufferCapacity(T buffer);

}
