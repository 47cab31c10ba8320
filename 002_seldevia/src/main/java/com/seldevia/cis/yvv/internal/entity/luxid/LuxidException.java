/*
 * Checked exception for failures in the Luxid steps, carrying a message, a cause, or both.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

/**
 * Exception with a Luxid step.
 */
public class LuxidException extends Exception {

    LuxidException(String message) {
        super(message);
    }

    LuxidException(Throwable cause) {
        super(cause);
    }

    LuxidException(String message, Throwable cause) {
        super(message, cause);
    }

}
