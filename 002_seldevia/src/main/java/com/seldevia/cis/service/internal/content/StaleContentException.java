/*
 * A ContentException subtype that always takes a cause, with an optional message.
 */
package com.seldevia.cis.service.internal.content;

public class StaleContentException extends ContentException {
    public StaleContentException(Throwable cause) {
        super(cause);
    }

    public StaleContentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
