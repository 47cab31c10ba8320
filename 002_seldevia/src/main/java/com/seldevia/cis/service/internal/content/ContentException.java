package com.seldevia.cis.service.internal.content;

/**
 * Thrown when the content (repository, documents, taxonomies, docsets) cannot be read or updated.
 * It is serializable, since it travels inside a classification result.
 */
public class ContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public ContentException(String msg) {
		super(msg);
	}

	public ContentException(Throwable inner) {
		super(inner);
	}

	public ContentException(String msg, Throwable inner) {
		super(msg, inner);
	}
}
