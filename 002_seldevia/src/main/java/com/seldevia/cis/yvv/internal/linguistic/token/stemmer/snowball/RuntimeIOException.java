package com.seldevia.cis.yvv.internal.linguistic.token.stemmer.snowball;

import java.io.IOException;

/**
 * RuntimeIOException is thrown when an IOException occurs inside
 * a Snowball program.
 */
public class RuntimeIOException extends RuntimeException
{
    /**
     * Unchecked, so getStem can wrap IOException where callers cannot declare it.
     */
    RuntimeIOException(IOException cause)
    {
        super(cause);
    }
}
