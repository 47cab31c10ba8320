package com.seldevia.cis.log;

/**
 * Logging facility.
 *
 */
public class Logger {

	/**
	 * List of supported logger implementations; order is important.
     */
	private static final String[] LOGGER_NAMES = {
			"com.seldevia.cis.service.internal.adapter.dfc.DfcLogger"
	};

	/**
	 * Static logger instance; check must be done if the current class has been initialized
	 */
	private static final LoggerInstance LOGGER = createLogger();

    /**
	 * Returns true if the current logger instance is currently ready and willing to log debug
	 * statements.
     *
     * @param caller Caller object
     * @return true if debug statements should be logged
	 */
    public static boolean isDebugEnabled(Object caller) {
        // The caller is passed through unchanged; whether it is used depends on the
        // implementation. Checking first lets callers skip building costly messages.
        return LOGGER.isDebugEnabled(caller);
    }

    /**
	 * Logs a debug message
     *
     * @param caller Caller object
     * @param message Message to log
	 */
    public static void logDebug(Object caller, String message) {
        LOGGER.logDebug(caller, message);
    }

    /**
	 * Logs a debug message and a exception if present.
     *
     * @param caller Caller object
     * @param message Message to log
     * @param t Throwable instance if any; can be null
	 */
    public static void logDebug(Object caller, String message, Throwable t) {
        LOGGER.logDebug(caller, message, t);
    }

    /**
	 * Returns true if the current logger instance is currently ready and willing to log info
	 * statements.
     *
     * @param caller Caller object
     * @return true if info statements should be logged
	 */
    public static boolean isInfoEnabled(Object caller) {
        return LOGGER.isInfoEnabled(caller);
    }

    /**
	 * Logs an information.
     *
     * @param caller Caller object
     * @param message Message to log
	 */
    public static void logInfo(Object caller, String message) {
        LOGGER.logInfo(caller, message);
    }

    /**
	 * Returns true if the current logger instance is currently ready and willing to log warning
	 * statements. Such statements are related to something wrong to fix but which does not prevent
	 * processing.
     *
     * @param caller Caller object
     * @return True if warning statements should be logged
	 */
    public static boolean isWarnEnabled(Object caller) {
        return LOGGER.isWarnEnabled(caller);
    }

    /**
	 * Logs a warning message.
     *
     * @param caller Caller object
     * @param message Message to log
	 */
    public static void logWarn(Object caller, String message) {
        LOGGER.logWarn(caller, message);
    }

    /**
	 * Logs a warning message with an exception.
     *
     * @param caller Caller object
     * @param message Message to log
     * @param t Throwable to log
	 */
    public static void logWarn(Object caller, String message, Throwable t) {
        LOGGER.logWarn(caller, message, t);
    }

    /**
	 * Logs an error.
     *
     * @param caller Caller object
     * @param message Error message to log
	 */
    public static void logError(Object caller, String message) {
        LOGGER.logError(caller, message);
    }

    /**
	 * Logs an exception.
     *
     * @param caller Caller object
     * @param t Throwable to log
	 */
    public static void logError(Object caller, Throwable t) {
        LOGGER.logError(caller, t);
    }

    /**
	 * Logs an error.
     *
     * @param caller Caller object
     * @param message Error message
     * @param t Throwable to log
	 */
    public static void logError(Object caller, String message, Throwable t) {
        LOGGER.logError(caller, message, t);
    }

    /**
     * Dumps the stack of an exception into a string.
     * @param e exception to preprare
     * @return a string containing the exception stack depth.
     */
    public static String stack2string(Exception e) {
        // Formatting is done by the active implementation.
        return LOGGER.stack2string(e);
    }

    /**
     * Creates the actual logger used for the current runtime.
     */
	private static LoggerInstance createLogger() {
		// Names are tried in list order; the first that loads, instantiates and implements
		// LoggerInstance wins. Failures are swallowed because no logger exists yet to report them.
		// An Error thrown while loading a class is not caught and fails initialisation of Logger
		// itself.
		for (String loggerName : LOGGER_NAMES) {
			try {
				return (LoggerInstance)Class.forName(loggerName).newInstance();
			} catch (ClassNotFoundException e) {
			} catch (IllegalAccessException e) {
			} catch (InstantiationException e) {
			} catch (ClassCastException e) {
			}
		}
		// Fallback, so LOGGER is never null; output then goes to the standard streams.
		return new SimpleLogger();
    }
}
