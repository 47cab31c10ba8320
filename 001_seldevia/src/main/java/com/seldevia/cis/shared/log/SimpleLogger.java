/*
 * Logs to the console, with on/off switches per level held in an enum. Every log call goes through
 * trace(), which drops disabled levels, sends DEBUG and INFO to standard output and WARN and ERROR
 * to standard error, and then prints any throwable's stack trace.
 */
package com.seldevia.cis.shared.log;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SimpleLogger implements LoggerInstance{
	
	public enum LogType {
		DEBUG("cis.yvv.debugEnabled", true),
		INFO("cis.yvv.infoEnabled", true),
		WARN("cis.yvv.warnEnabled", true),
		ERROR("cis.yvv.errorDisabled", false);

		private boolean m_isEnabled;

		LogType(String propertyName, boolean propertyPositive) {
			// A level is on when the system property equals propertyPositive, so ERROR is on
			// unless cis.yvv.errorDisabled=true, while DEBUG is off unless
			// cis.yvv.debugEnabled=true.
			m_isEnabled = (Boolean.getBoolean(propertyName) == propertyPositive);
		}

		public boolean isEnabled() {
			return m_isEnabled;
		}

		/**
		 * Enum constants are single shared objects, so this changes the level for every
		 * SimpleLogger at once.
		 */
		public void setEnabled(boolean enabled) {
			m_isEnabled = enabled;
		}
	}

	/**
	 * The caller argument is ignored here and in every other method; only the LogType decides.
	 */
	public boolean isDebugEnabled(Object caller)
	{
		return LogType.DEBUG.isEnabled();
	}

	public void logDebug(Object caller, String txt)
	{
		logDebug(caller, txt, null);
	}

	public void logDebug(Object caller, String txt, Throwable t)
	{
		trace(LogType.DEBUG, txt, t);
	}

	public boolean isInfoEnabled(Object caller)
	{
		return LogType.INFO.isEnabled();
	}
	
	public void logInfo(Object caller, String txt)
	{
		trace(LogType.INFO, txt, null);
	}

	public boolean isWarnEnabled(Object caller)
	{
		return LogType.WARN.isEnabled();
	}
	
	public void logWarn(Object caller, String txt)
	{
		logWarn(caller, txt, null);
	}

	public void logWarn(Object caller, String txt, Throwable t)
	{
		trace(LogType.WARN, txt, t);
	}

	public void logError(Object caller, String txt)
	{
		logError(caller, txt, null);
	}
	
	public void logError(Object caller, Throwable t)
	{
		// The throwable must not be null, since its message is read to become the log text.
		trace(LogType.ERROR, t.getMessage(), t);
	} 


	public void logError(Object caller, String txt, Throwable t)
	{
		trace(LogType.ERROR, txt, t);
	} 

	public String stack2string(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		}
		catch (Exception e2) {
			return "???? BIG BUG!!!";
		}
	}

	private static void trace(LogType logType, String txt, Throwable t)
	{
		if (!logType.isEnabled())
		{
			return;
		}

		PrintStream printStream;
		// Output goes to a stream picked by severity; the default branch cannot be reached with
		// the four current constants.
		switch (logType)
		{
		case DEBUG:
		case INFO:
			printStream = System.out;
			break;
		case WARN:
		case ERROR:
			printStream = System.err;
			break;
		default:
			assert false : "Unsupported log type (" + logType + ")";
			printStream = System.err;
		}
		// Prints a line such as "WARN: disk low", followed by the stack trace only when a
		// throwable is given.
		printStream.println(logType + ": " + txt);
		if (t != null)
		{
			t.printStackTrace(printStream);
		}
	}
}
