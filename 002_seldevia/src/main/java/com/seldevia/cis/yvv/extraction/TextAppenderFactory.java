/*
 * Builds text appenders, either bound to a caller's character buffer or to a buffer of the given
 * capacity obtained from a fresh TextBufferFactory.
 */
package com.seldevia.cis.yvv.extraction;

import com.seldevia.cis.yvv.internal.buffer.TextBufferFactory;
import com.seldevia.cis.yvv.internal.extraction.TextAppenderImpl;

import java.nio.CharBuffer;

/**
 * A factory for {@link TextAppender}s.
 */
public class TextAppenderFactory {
    public static TextAppender create(CharBuffer buffer) {
        return new TextAppenderImpl(buffer);
    }

    /**
     * Delegates to the buffer overload once the buffer exists, so both overloads return the same
     * appender type.
     */
    public static TextAppender create(int bufferCapacity) {
        TextBufferFactory bufferFactory = new TextBufferFactory();
        CharBuffer buffer = bufferFactory.create(bufferCapacity);
        return create(buffer);

    }


}
