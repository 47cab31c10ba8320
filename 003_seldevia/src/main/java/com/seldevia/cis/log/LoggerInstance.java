package com.seldevia.cis.log;

/**
 * An instance of a logger to be used to log information. All time costly steps are performed at
 * creation time, and not for each call.
 *
 */
public interface LoggerInstance {

	/**
	 * Returns true if the current logger instance is currently ready and willing to log debug
	 * statements.
	 *
	 * @return true if debug statements should be logged
	 */
	public boolean isDebugEnabled(Object caller);

	/**
	 * Debug message to be logged.
     *
     * @param caller Object invoking the debug
     * @param strMsg - the message
	 */
	public void logDebug(Object caller, String strMsg);

	/**
	 * Debug message with an exception to be logged.
     *
     * @param caller Object invoking the debug
     * @param strMsg message
     * @param t Throwable instance
	 */
	public void logDebug(Object caller, String strMsg, Throwable t);

	/**
	 * Returns true if the current logger instance is currently ready and willing to log info
	 * statements.
     *
     * @param caller Object invoking the debug
     * @return True if info statements should be logged
	 */
	public boolean isInfoEnabled(Object caller);

	/**
	 * Message to be logged as information.
     *
     * @param caller Object invoking the debug
     * @param strMsg message
	 */
	public void logInfo(Object caller, String strMsg);

	/**
	 * Returns true if the current logger instance is currently ready and willing to log warning
	 * statements. Such statements are related to something wrong to fix but which does not prevent
	 * processing.
     *
     * @param caller Object invoking the debug
     * @return true if warning statements should be logged
	 */
	public boolean isWarnEnabled(Object caller);

	/**
	 * Warning message to be logged.
     *
     * @param caller Object invoking the debug
     * @param strMsg - message
	 */
	public void logWarn(Object caller, String strMsg);

	/**
	 * Warning message to be logged as well as an exception.
     *
     * @param caller Object invoking the debug
     * @param strMsg - message
     * @param t - Throwable instance
	 */
	public void logWarn(Object caller, String strMsg, Throwable t);

	/**
	 * Error message to be logged.
     *
     * @param caller Object invoking the debug
     * @param strMsg - message
	 */
	public void logError(Object caller, String strMsg);

	/**
	 * Exception to be logged.
     *
     * @param caller Object invoking the debug
     * @param t Throwable instance
	 */
	public void logError(Object caller, Throwable t);

	/**
	 * Error message to be logged.
     *
     * @param caller Object invoking the debug
     * @param strMsg message
     * @param t Throwable instance
	 */
	public void logError(Object caller, String strMsg, Throwable t);

    /**
     * Converts a stack trace to a string.
     *
     * @param e Exception to convert
     * @return String with the stack trace
     */
    public String stack2string(Exception e);
}
