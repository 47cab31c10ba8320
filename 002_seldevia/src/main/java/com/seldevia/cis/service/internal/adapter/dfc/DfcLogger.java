package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.shared.log.LoggerInstance;
import com.seldevia.cis.shared.log.SimpleLogger;
import com.seldevia.fc.common.DfLogger;

/**
 * <p>
 * Implementation of the CIS log interface that uses the DFC log-handling mechanism. 
 * </p>
 * 
 */
public class DfcLogger implements LoggerInstance {
   
   static {
      // DfcLogger is looked up by its class name, so the name must not change
      assert DfcLogger.class.getName().equals("com.seldevia.cis.service.internal.adapter.dfc.DfcLogger") : 
      DfcLogger.class + " class name has changed but it is accessed based on old name by com.seldevia.cis.log.Logger"; 
   }

   // ------------------------------------------------------------------
   // Public interface
   // ------------------------------------------------------------------

   /**
    * @return <code>true</code> if debug logging should be done, <code>false</code> otherwise
    */
   public boolean isDebugEnabled(Object caller) {
      // The caller object is passed on unchanged to DFC logging.
      return DfLogger.isDebugEnabled(caller);
   }

   
   /**
    * Logs the given debug message.
    */
   public void logDebug(Object caller, String message) {
      // The call delegates with no throwable.
      logDebug(caller, message, null);
   }
   

   /**
    * Logs the given debug message, together with the given exception if it is not 
    * <code>null</code>.
    */
   public void logDebug(Object caller, String message, Throwable t) {
      // A null message is replaced by an empty string before it reaches DfLogger, as in every log
      // method here.
      if (message == null) {
         message = "";
      }

      // The third argument is always passed as null.
      DfLogger.debug(caller, message, null, t);
   }


   /**
    * @return <code>true</code> if info logging should be done, <code>false</code> otherwise
    */
   public boolean isInfoEnabled(Object caller) {
      return DfLogger.isInfoEnabled(caller);
   }
   

   /**
    * Logs the given info message.
    */
   public void logInfo(Object caller, String message) {
      if (message == null) {
         message = "";
      }

      // Info messages never carry a throwable.
      DfLogger.info(caller, message, null, null);
   }
   
   
   /**
    * @return <code>true</code> if warning logging should be done, <code>false</code> otherwise
    */
   public boolean isWarnEnabled(Object caller) {
      return DfLogger.isWarnEnabled(caller);
   }

   
   /**
    * Logs the given warning message.
    */
   public void logWarn(Object caller, String message) {
      logWarn(caller, message, null);
   }
   
   
   /**
    * Logs the given warning message, together with the given exception if it is not 
    * <code>null</code>.
    */
   public void logWarn(Object caller, String message, Throwable t) {
      if (message == null) {
         message = "";
      }

      DfLogger.warn(caller, message, null, t);
   }
   
   
  
   /**
    * Logs the error's message.
    */
   public void logError(Object caller, String message) {
      logError(caller, message, null);
   }
   
   
   /**
    * Logs the error's message and the error's stack trace.
    */
   public void logError(Object caller, Throwable t) {
      // t must not be null. A null message from it becomes an empty string in the overload below.
      logError(caller, t.getMessage(), t);
   }
   

   /**
    * Logs the given error message, together with the given exception if it is not 
    * <code>null</code>.
    */
   public void logError(Object caller, String message, Throwable t) {
      if (message == null) {
         message = "";
      }

      DfLogger.error(caller, message, null, t);
   }
   
   
   /**
    * @return a String representation of the given exception's stack trace 
    */
   public String stack2string(Exception e) {
      // A new SimpleLogger is created for each call just to format the stack trace.
      return new SimpleLogger().stack2string(e);
   }

}
