package com.seldevia.cis.shared.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

public class Logger {
    /**
     * Enumeration of possible activity levels.
     * These levels are used to determine if an activity should be logged.
     */
    public enum ActivityLevel {
        /** Default level for all activity logs. */
        NORMAL("normal"),
        /** Avoid detailed activity logs unless they are both very important for problem investigation and rate-limited. */
        DETAILED("detailed");

        final private static String PROPERTY_ACTIVITY_LOG = "activity.";
        final private String m_logId;

        ActivityLevel(String logId) {
            // For example DETAILED gets the id "activity.detailed".
            m_logId = PROPERTY_ACTIVITY_LOG + logId;
        }

        String getLogId() {
            return m_logId;
        }
    };
    
	/**
	 * Read once when the class loads, so later changes to the system property have no effect. The
	 * literal must stay equal to PROP_DETAILED_LOGS.
	 */
	public static final boolean DETAILED_LOGS_ENABLED = Boolean.getBoolean("cis.log.detailed");
	public static final String PROP_DETAILED_LOGS = "cis.log.detailed";

	public static final String PROP_DETAILED_CATEGORY_LOG = "cis.log.detailedLogsCategoryNames";
	/**
	 * Null when the property is unset. Otherwise it is lower-cased with an English locale so the
	 * result does not depend on the default locale.
	 */
	public static final String DETAILED_CATEGORY_LOG_NAMES;

	private static final String[] LOGGER_NAMES =
		{
			"com.seldevia.cis.service.internal.adapter.dfc.DfcLogger",
		};

	//---------------------------------------------------------------------------------------------

	/**
	 * Create default logger (based on own system configuration)
	 */
	private static LoggerInstance createLogger()
	{
		// Names are tried in order, and the first class that loads, instantiates and is a
		// LoggerInstance wins. The caught failures only move on to the next name. Errors from
		// class initialization are not caught here.
		for (String loggerName : LOGGER_NAMES)
		{
			try
			{
				Class<?> loggerClass = Class.forName(loggerName);
				return (LoggerInstance) loggerClass.newInstance();
			}
			catch (ClassNotFoundException e)
			{
				// It is OK if we can not load the required classes.
			}
			catch (IllegalAccessException e)
			{
				// It is OK if we can not load the required classes.
			}
			catch (InstantiationException e)
			{
				// It is OK if we can not load the required classes.
			}
			catch (ClassCastException e)
			{
				// It is OK if we can not load the required classes.
			}
		}

		// Reached when no listed class could be used.
		return new SimpleLogger();
	}

	//---------------------------------------------------------------------------------------------

	static
	{
		String prop = System.getProperty(PROP_DETAILED_CATEGORY_LOG);
		DETAILED_CATEGORY_LOG_NAMES = prop == null ? null : prop.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Static initializers run in textual order, so DETAILED_CATEGORY_LOG_NAMES is already set when
	 * createLogger runs. The backend is chosen once per class loading.
	 */
	private static final LoggerInstance LOGGER = createLogger();
	
	public static boolean isDebugEnabled(Object caller)
	{
		return LOGGER.isDebugEnabled(caller);
	}

	public static void logDebug(Object caller, String txt)
	{
		LOGGER.logDebug(caller, txt);
	}

	public static void logDebug(Object caller, String txt, Throwable t)
	{
		LOGGER.logDebug(caller, txt, t);
	}

	/**
	 * Checks if logging is enabled for the specified activity level.
	 * @param activityLevel the activity level to check
	 * @return true if logging is enabled for the specified activity level, false otherwise
	 * @see ActivityLevel
	 */
	public static boolean isActivityEnabled(ActivityLevel activityLevel) {
	    // Activity checks pass the level's string id as the caller, so the backend sees a category
	    // such as "activity.normal" rather than an object.
	    return LOGGER.isInfoEnabled(activityLevel.getLogId());
	}

	/**
	 * Logs an informational message with the specified activity level.
	 * @param activityLevel the activity level
	 * @param txt the message to be logged
	 * @see ActivityLevel
	 */
	public static void logActivity(ActivityLevel activityLevel, String txt) {
	    LOGGER.logInfo(activityLevel.getLogId(), txt);
	}

	public static boolean isInfoEnabled(Object caller)
	{
		return LOGGER.isInfoEnabled(caller);
	}
	
	public static void logInfo(Object caller, String txt)
	{
		LOGGER.logInfo(caller, txt);
	}

	public static boolean isWarnEnabled(Object caller)
	{
		return LOGGER.isWarnEnabled(caller);
	}
	
	public static void logWarn(Object caller, String txt)
	{
		LOGGER.logWarn(caller, txt);
	}

	public static void logWarn(Object caller, String txt, Throwable t)
	{
		LOGGER.logWarn(caller, txt, t);
	}

	public static void logError(Object caller, String txt)
	{
		LOGGER.logError(caller, txt);
	}
	
	public static void logError(Object caller, Throwable t)
	{
		LOGGER.logError(caller, t);
	} 

	public static void logError(Object caller, String txt, Throwable t)
	{
		LOGGER.logError(caller, txt, t);
	} 

    /**
     * Frames are printed one per line without an "at" prefix and logged as plain error text, with
     * no Throwable. A null trace throws NullPointerException.
     */
    public static void logError(Object caller, String message, StackTraceElement[] trace)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        pw.print(message);

        for (StackTraceElement elem : trace)
        {
            pw.println();
            pw.print(elem.toString());
        }

        LOGGER.logError(caller, sw.toString());
    }

	public static String stack2string(Exception e)
	{
		return LOGGER.stack2string(e);
	}
}
