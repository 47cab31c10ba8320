package com.seldevia.cis.yvv.analysis;

/**
 * Exception class thrown when reading document repository attributes.
 */
public class DocRepositoryException extends Exception {

	/**
	 * Checked exception that wraps the cause of a failed attribute read.
	 */
	public DocRepositoryException(Throwable cause) {
		super(cause);
	}

	public DocRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

}
