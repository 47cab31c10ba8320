package com.seldevia.cis.service.internal.execution;

/**
 * Thrown when the processing of a task fails.
 */
public class ExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecutionException(Throwable inner) {
		super(inner);
	}

	public ExecutionException(String msg, Throwable inner) {
		super(msg, inner);
	}
}
