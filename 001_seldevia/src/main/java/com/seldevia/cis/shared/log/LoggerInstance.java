/*
 * Backend contract that a logger must implement: level checks and logging calls for debug, info,
 * warn and error, each given a caller object, plus turning an exception's stack trace into a
 * string.
 */
package com.seldevia.cis.shared.log;

public interface LoggerInstance {
	public abstract boolean isDebugEnabled(Object caller);

	public abstract void logDebug(Object caller, String txt);

	public abstract void logDebug(Object caller, String txt, Throwable t);

	public abstract boolean isInfoEnabled(Object caller);

	public abstract void logInfo(Object caller, String txt);

	public abstract boolean isWarnEnabled(Object caller);

	public abstract void logWarn(Object caller, String txt);

	public abstract void logWarn(Object caller, String txt, Throwable t);

	public abstract void logError(Object caller, String txt);

	public abstract void logError(Object caller, Throwable t);

	public abstract void logError(Object caller, String txt, Throwable t);

	/**
	 * Returns the exception's stack trace as a string rather than writing it, so callers can embed
	 * it in their own messages.
	 */
	public abstract String stack2string(Exception e);

}
