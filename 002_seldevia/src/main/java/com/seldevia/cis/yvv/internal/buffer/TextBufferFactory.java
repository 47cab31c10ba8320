/*
 * Builds char buffers over direct little-endian byte buffers, and reports their size in bytes so
 * that the capacity check in BufferProvider.getThreadLocalBuffer compares bytes with bytes.
 */
package com.seldevia.cis.yvv.internal.buffer;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.buffer.DirectBufferManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;

/**
 * Factory to create/manage text buffers.
 */
public class TextBufferFactory implements BufferFactory<CharBuffer> {

  /** {@inheritDoc} */
  @Override
  public CharBuffer create(final int bufferCapacity) {
    if (Logger.isDebugEnabled(BufferProvider.class)) {
      Logger.logDebug(BufferProvider.class, "Creating text buffer (capacity="
          + bufferCapacity + ")");
    }
    final ByteBuffer textByteBuffer =
        DirectBufferManager.createDirectBuffer(bufferCapacity);
    // The byte order must be set before asCharBuffer, because the char view takes the order the
    // byte buffer has when the view is created.
    textByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    return textByteBuffer.asCharBuffer();
  }

  /** {@inheritDoc} */
  @Override
  public void makeCompatible(final CharBuffer buffer) {
    // Nothing to do.
  }

  /** {@inheritDoc} */
  @Override
  public int getBufferCapacity(final CharBuffer buffer) {
    // Each char takes two bytes, so a buffer created with 1000 bytes holds 500 chars and reports
    // 1000 here.
    return buffer.capacity() * 2;
  }

}
