package com.seldevia.cis.service.internal.content;

/**
 * A subclass ot <code>ContentException</code> thrown when the extracted content
 * cannot be fully transfered from the source document.
 *
 */
public class ContentOverflowException extends ContentException {
	/**
	 * Mirrors the ContentException constructors: cause only, message with cause, or message only.
	 */
	public ContentOverflowException(Throwable inner) {
		super(inner);
	}

	public ContentOverflowException(String msg, Throwable inner) {
		super(msg, inner);
	}

	public ContentOverflowException(String msg) {
		super(msg);
	}
}
