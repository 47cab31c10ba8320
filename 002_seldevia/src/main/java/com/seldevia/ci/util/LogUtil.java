/*
 * Static pass-throughs that forward a source object, message id, parameter array and throwable
 * unchanged to DfLogger at one of six levels, from fatal down to trace.
 */
package com.seldevia.ci.util;

import com.seldevia.fc.common.DfLogger;

public class LogUtil
{
	/**
	 * Each method adds no logic of its own, so level filtering and message formatting rest with
	 * the DfLogger call it makes.
	 */
	public static void fatal(Object oSource, String strMsgId, String[] oParams, Throwable e) 
	{
		DfLogger.fatal(oSource, strMsgId, oParams, e);
	}

	public static void error(Object oSource, String strMsgId, String[] oParams, Throwable e)
	{
		DfLogger.error(oSource, strMsgId, oParams, e);
	}

	public static void warn(Object oSource, String strMsgId, String[] oParams, Throwable e)
    {
		DfLogger.warn(oSource, strMsgId, oParams, e);
	}

	public static void info(Object oSource, String strMsgId, String[] oParams, Throwable e) 
	{
		DfLogger.info(oSource, strMsgId, oParams, e);
	}

	public static void debug(Object oSource, String strMsgId, String[] oParams, Throwable e) 
	{
		DfLogger.debug(oSource, strMsgId, oParams, e);
	}

	public static void trace(Object oSource, String strMsgId, String[] oParams, Throwable e)
    {
		DfLogger.trace(oSource, strMsgId, oParams, e);
	}
}
