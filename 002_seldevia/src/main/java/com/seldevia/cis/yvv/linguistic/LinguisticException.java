package com.seldevia.cis.yvv.linguistic;

import com.seldevia.cis.yvv.status.Issue;

/**
 * That exception represents a linguistic error. It references the issue that occured, the message to use (if any) and/or the cause (if any).
 *
 */
public class LinguisticException extends Exception {

	/**
	 * Creates a new exception.
	 *
	 * @param	p_issue					The exception issue.
	 * @param	p_message				The message to use.
	 */
	public LinguisticException(Issue p_issue, String p_message) {
		super(p_message);

		// The issue is stored as given, so getIssue returns null when null was passed.
		m_issue = p_issue;
	}

	/**
	 * Creates a new exception.
	 *
	 * @param	p_issue					The exception issue.
	 * @param	p_cause					The exception cause.
	 */
	public LinguisticException(Issue p_issue, Throwable p_cause) {
		// With only a cause, Throwable uses the cause's toString() as the message, or null for a
		// null cause.
		super(p_cause);

		m_issue = p_issue;
	}

	/**
	 * Creates a new exception.
	 *
	 * @param	p_issue					The exception issue.
	 * @param	p_message				The message to use.
	 * @param	p_cause					The exception cause.
	 */
	public LinguisticException(Issue p_issue, String p_message, Throwable p_cause) {
		super(p_message, p_cause);

		m_issue = p_issue;
	}

	/**
	 * Retrieves the issue that happened with that exception.
	 *
	 * @return						The exception issue.
	 */
	public Issue getIssue() {
		return m_issue;
	}

	private final Issue m_issue;
}
