/*
 * A shared no-op session, available as SESS, for callers that need a ContentSession but hold no
 * real one.
 */
package com.seldevia.cis.service.internal.content;

public class NullContentSession implements ContentSession {
	public void release() {
		// NOP
	}

	// Singleton
	public static final NullContentSession SESS = new NullContentSession();

	private NullContentSession() {
	}

	public void setLongRun(boolean longRunning) {
		// NO OP

	}

}
