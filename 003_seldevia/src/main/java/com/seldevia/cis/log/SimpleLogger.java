package com.seldevia.cis.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Super simple logger that logs messages on the standard output and error streams.
 *
 */
public class SimpleLogger implements LoggerInstance {

	/**
	 * Defines the different type of logs
     *
     */
    public enum LogType {

        /**
         * Each level reads its system property once, when the enum is initialised; later changes
         * to the property have no effect, only setEnabled changes the state.
         */
        DEBUG("cis.yvv.debugEnabled", true),

        INFO("cis.yvv.infoEnabled", true),

        WARN("cis.yvv.warnEnabled", true),

        ERROR("cis.yvv.errorDisabled", false);


        private boolean m_isEnabled;

        LogType(String propertyName, boolean propertyPositive) {
            // Boolean.getBoolean is true only for a property set to "true" in any case. With
            // propertyPositive true a level is on only when its property is set, so debug, info
            // and warn are off by default. ERROR inverts this, so errors print unless
            // cis.yvv.errorDisabled=true.
            m_isEnabled = Boolean.getBoolean(propertyName) == propertyPositive;
        }

        public boolean isEnabled() {
            return m_isEnabled;
        }

        public void setEnabled(boolean enabled) {
            m_isEnabled = enabled;
        }
    }

    /**
	 * Returns true if the current logger instance is currently ready and willing to log debug
	 * statements.
     *
     * @param caller Caller object
     * @return true if debug statements should be logged
	 */
	public boolean isDebugEnabled(Object caller) {
		// The caller is not used; the level alone decides.
		return LogType.DEBUG.isEnabled();
	}

	/**
	 * Logs a debug message
     *
     * @param caller Caller object
     * @param strMsg Message to log
	 */
	public void logDebug(Object caller, String strMsg) {
        logDebug(caller, strMsg, null);
	}

	/**
	 * Logs a debug message and a exception if present.
     *
     * @param caller Caller object
     * @param strMsg Message to log
     * @param t Throwable instance if any; can be null
	 */
	public void logDebug(Object caller, String strMsg, Throwable t) {
        trace(LogType.DEBUG, strMsg, t);
	}

	/**
	 * Returns true if the current logger instance is currently ready and willing to log info
	 * statements.
     *
     * @param caller Caller object
     * @return true if info statements should be logged
	 */
	public boolean isInfoEnabled(Object caller) {
		return LogType.INFO.isEnabled();
	}

	/**
	 * Logs an information.
     *
     * @param caller Caller object
     * @param strMsg Message to log
	 */
	public void logInfo(Object caller, String strMsg) {
        trace(LogType.INFO, strMsg, null);
	}

	/**
	 * Returns true if the current logger instance is currently ready and willing to log warning
	 * statements. Such statements are related to something wrong to fix but which does not prevent
	 * processing.
     *
     * @param caller Caller object
     * @return True if warning statements should be logged
	 */
	public boolean isWarnEnabled(Object caller) {
		return LogType.WARN.isEnabled();
	}

	/**
	 * Logs a warning message.
     *
     * @param caller Caller object
     * @param strMsg Message to log
	 */
	public void logWarn(Object caller, String strMsg) {
        logWarn(caller, strMsg, null);
	}

	/**
	 * Logs a warning message with an exception.
     *
     * @param caller Caller object
     * @param strMsg Message to log
     * @param t Throwable to log
	 */
	public void logWarn(Object caller, String strMsg, Throwable t) {
        trace(LogType.WARN, strMsg, t);
	}

	/**
	 * Logs an error.
     *
     * @param caller Caller object
     * @param strMsg Error message to log
	 */
	public void logError(Object caller, String strMsg) {
        logError(caller, strMsg, null);
	}

	/**
	 * Logs an exception.
     *
     * @param caller Caller object
     * @param t Throwable to log
	 */
	public void logError(Object caller, Throwable t) {
		// t must not be non-null; a null message prints as "ERROR: null".
		trace(LogType.ERROR, t.getMessage(), t);
	}

	/**
	 * Logs an error.
     *
     * @param caller Caller object
     * @param strMsg Error message
     * @param t Throwable to log
	 */
	public void logError(Object caller, String strMsg, Throwable t) {
        trace(LogType.ERROR, strMsg, t);
	}

    /**
     * Converts a stack trace to a string.
     *
     * @param e Exception to convert
     * @return String with the stack trace
     */
    public String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		}
		catch (Exception e2) {
			// Returns a fixed marker instead of throwing, so producing the text never fails the
			// caller.
			return "???? BIG BUG!!!";
		}
    }

    /**
     * Logs the message and the stack trace if present.
     * @param logType type of the log to trace
     * @param message message to trace
     * @param t throwable to trace
     */
	private static void trace(LogType logType, String message, Throwable t) {
        // Disabled levels return before any output is produced.
        if (!logType.isEnabled())
            return;

        final PrintStream printStream;
		// DEBUG and INFO go to standard output, WARN and ERROR to standard error.
		switch (logType) {
            case DEBUG:
            case INFO:
                printStream = System.out;
                break;
            default:
                // An unknown type fails here when assertions are on. Placing default before WARN
                // also keeps the final printStream assigned on every path.
                assert false : "Unsupported log type (" + logType + ")";
                // falls through to the error stream
            case WARN:
            case ERROR:
                printStream = System.err;
                break;
        }
        printStream.println(logType + ": " + message);
        // The stack trace goes to the same stream, right after the message.
        if (t != null)
            t.printStackTrace(printStream);
	}
}
