package com.seldevia.cis.yvv.internal.linguistic.porter.snowball;

import java.io.IOException;

/**
 * Unchecked wrapper for an IOException.
 *
 */
public class RuntimeIOException extends RuntimeException {
    /**
     * Package-private, so only snowball package code creates it; the IOException is kept as the
     * cause.
     */
    RuntimeIOException(IOException cause) {
		super (cause);
    }
}
