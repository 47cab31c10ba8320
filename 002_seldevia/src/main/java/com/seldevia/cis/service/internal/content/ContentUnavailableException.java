/*
 * A ContentException that carries only a message, with no cause.
 */
package com.seldevia.cis.service.internal.content;

public class ContentUnavailableException extends ContentException {
	public ContentUnavailableException(String msg) {
		super(msg);
	}
}
