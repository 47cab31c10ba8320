/*
 * Gates every call to the shared Logger behind one static switch that starts on. Each is-enabled
 * check and log method forwards to Logger only while the switch is on, so disableLogging silences
 * this package's logging in one step.
 */
package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.shared.log.Logger;

/**
 * <p>
 * Logs for the /internal/communication packages.
 * </p>
 * <p>
 * Provides just like the Logger class in shared package; Can also be disabled.
 * </p>
 */
public class CommandLogger
{
   /**
    * Static, so the setting holds for every caller in the process until the next enable or disable
    * call.
    */
   private static boolean s_isEnabled = true;

   public static void enableLogging()
   {
      s_isEnabled = true;
   }

   public static void disableLogging()
   {
      s_isEnabled = false;
   }

   public static boolean isDebugEnabled(final Object object)
   {
      // While disabled, this returns false even if Logger would log, so callers that guard on it
      // also skip building their message strings.
      return s_isEnabled && Logger.isDebugEnabled(object);
   }

   public static boolean isInfoEnabled(final Object object)
   {
      return s_isEnabled && Logger.isInfoEnabled(object);
   }
   
   public static boolean isWarnEnabled(final Object object)
   {
      return s_isEnabled && Logger.isWarnEnabled(object);
   }

   public static void logDebug(final Object object, final String message)
   {
      // While disabled, the message is dropped, but an unguarded caller has already built its
      // string.
      if (s_isEnabled)
         Logger.logDebug(object, message);
   }

   public static void logDebug(final Object object, final String message,
         final Throwable t)
   {
      if (s_isEnabled)
         Logger.logDebug(object, message, t);
   }

   public static void logInfo(final Object object, final String message)
   {
      if (s_isEnabled)
         Logger.logInfo(object, message);
   }
   
   public static void logWarn(final Object object, final String message)
   {
      if (s_isEnabled)
         Logger.logWarn(object, message);
   }

   public static void logError(final Object object, final String message)
   {
      if (s_isEnabled)
         Logger.logError(object, message);
   }

   public static void logError(final Object object, final String message,
         final Throwable t)
   {
      if (s_isEnabled)
         Logger.logError(object, message, t);
   }
}
