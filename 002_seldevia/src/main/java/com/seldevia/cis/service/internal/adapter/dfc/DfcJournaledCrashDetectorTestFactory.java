package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.UnprocessedDocLogger;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

/**
 * <p>
 * Technical hack, should not be used as such.  
 * </p>
 * 
 */
public class DfcJournaledCrashDetectorTestFactory {

   /**
    * Creates the DfcJournaledCrashDetector.
    */
   public static DfcJournaledCrashDetector create(UnprocessedDocLogger unprocessedDocLogger, CISProperties properties) 
   throws ConfigurationException {
      // This gives code outside the package access to the package-private constructor. It adds no
      // other behaviour.
      return new DfcJournaledCrashDetector(unprocessedDocLogger, properties);
   }
}
