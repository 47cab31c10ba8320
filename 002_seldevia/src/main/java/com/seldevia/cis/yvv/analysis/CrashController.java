package com.seldevia.cis.yvv.analysis;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.yvv.internal.analysis.HangDetector;

/**
 * A singleton that keep track of java processes and which crash or hang.
 * It uses a {@link CrashDetector} to keep trace of java processing and a 
 * {@link HangDetector} to check monitored threads.
 * This is not a trivial class and there is no public or protected way 
 * to construct it for two main reasons:
 * <ul>
 *  <li>It wraps threads and they should be stopped, which is the responsibility of this class</li>
 *  <li>There should be only one running instance of it per JVM</li>
 * </ul>
 */
public class CrashController {

	/**
	 * Implementation which does nothing
	 */
	public static final CrashController NO_CRASH_CONTROLLER =
		new CrashController() {			
			// Every public method is overridden because this instance has null detectors. A new
			// public method that uses the detectors must be overridden here too.
			@Override
			public void startingRiskyProcessing(DocInfo docInfo,
					String processName) {
				// nop
			}
			@Override
			public void endingRiskyProcessing(DocInfo docInfo) {
				// nop
			}
			
			@Override
			public boolean isDocExcluded(DocInfo docInfo) {
				return false;
			}
			@Override
			public void stop() {
				// nop
			}
		};
		
	/**
	 * Volatile so that threads calling access() see the latest controller. The stack trace is kept
	 * only to report where a running controller was installed.
	 */
	private static volatile CrashController s_crashController = NO_CRASH_CONTROLLER;
	private static volatile StackTraceElement[] s_crashControllerStackTrace;

	private final CrashDetector m_crashDetector;
	private final HangDetector m_hangDetector;
	private volatile boolean m_stopped;
	
	/**
	 * Detect doc which are crashing java processing (OutOfMemory for example) or
	 * hang it (infinite loop or some long operation).
	 * Conceptually, it uses a {@link CrashDetector} + a {@link HangDetector}.
	 * @param crashDetector the doc crash detector to use
	 * @param hangListener A listener called each time a hang is detected 
	 * (useful to log a message a a info/warning level)
	 * @param properties the properties used to configure the hang detector
	 * 
	 * @throws ConfigurationException if properties are inconsistent
	 */
	public static void setCrashController(CrashDetector crashDetector, HangListener hangListener, CISProperties properties) throws ConfigurationException {
		// The no-op default or a stopped controller may be replaced. A running one throws, showing
		// the stack trace of where it was set.
		if (s_crashController != NO_CRASH_CONTROLLER && !s_crashController.m_stopped) {
			throw new IllegalStateException("Crash controller singleton cannot be reset unless the previous controller is stopped.\nStack trace when the previous controller was set:\n" + LogUtil.convertStackTraceToString(s_crashControllerStackTrace));
		}
		
		// If construction throws ConfigurationException, the previous controller stays in place.
		s_crashController = new CrashController(crashDetector, hangListener, properties);
		s_crashControllerStackTrace = Thread.currentThread().getStackTrace();
	}
	
	/**
	 * Access to singleton (default is {@link #NO_CRASH_CONTROLLER})
	 */
	public static CrashController access() {
		return s_crashController; 
	}

	/**
	 * Traces the beginning of a risky document such as macro doc or complex doc
	 * Opens a transaction to record that we started processing this doc (so that if we
	 * crash, we will be able to investigate it) 
	 * 
	 * @param docInfo The document that is starting to be processed
	 * @param processName The name of the process that handles the document
	 */
	public void startingRiskyProcessing(DocInfo docInfo, String processName) {
		// Hang detection applies to the calling thread, so each start must be paired with
		// endingRiskyProcessing on the same thread.
		m_crashDetector.startingRiskyProcessing(docInfo, processName);
		m_hangDetector.startCurrentThreadHangDetection();
	}
	
	/**
	 * Opposite of {@link #startingRiskyProcessing(DocInfo, String)} 
	 */
	public void endingRiskyProcessing(DocInfo docInfo) {
		m_crashDetector.endingRiskyProcessing(docInfo);
		m_hangDetector.endCurrentThreadHangDetection();
	}
	
	/**
	 * @return True if given doc is excluded, i.e. if it will make rfox crash 
	 * if it is processed unintentionally
	 * 
	 * @param docInfo The document to check
	 */
	public boolean isDocExcluded(DocInfo docInfo) {
		return m_crashDetector.isDocExcluded(docInfo);
	}
	
	/**
	 * Stops underlying crash and hang detector
	 * Stopping is irreversible
	 */
	public void stop() {
		// m_stopped is set last. If a detector's stop throws, the controller still counts as
		// running and cannot be replaced.
		m_crashDetector.stop();
		m_hangDetector.stop();
		m_stopped = true;
	}
			
	/**
	 * Constructs a crash controller with given doc crash detector
	 * 
	 * @param crashDetector The doc crash detector
	 */
	CrashController(CrashDetector crashDetector, HangListener hangListener, CISProperties properties) throws ConfigurationException {
		// Building the HangDetector reads the properties and may throw ConfigurationException.
		assert crashDetector != null; 
		m_crashDetector = crashDetector;
		m_hangDetector = new HangDetector(hangListener, properties);
		m_stopped = false;	
	}
	
	/**
	 * Private empty ctor for the no-op implementation
	 */
	private CrashController() {
		// The null detectors are only acceptable because the anonymous no-op subclass overrides
		// every method that would use them.
		m_crashDetector = null;
		m_hangDetector = null;
		m_stopped = false;
	}

	/**
	 * Crash detector interface.
	 * A crash detector provides the backing implementation to store & retrieve information
	 * about the doc being processed. 
	 */
	public interface CrashDetector {
		/**
		 * Traces the beginning of a risky java processing such as dealing with a macro doc or 
		 * planning a complex operation which may take time or may crash JVM
		 * 
		 * @param docInfo The document that is starting to be processed
		 * @param processName The name of the process that handles the document
		 */
		public void startingRiskyProcessing(DocInfo docInfo, String processName);

		/**
		 * Opposite of {@link #startingRiskyProcessing(DocInfo, String)} 
		 */
		public void endingRiskyProcessing(DocInfo docInfo);

		/**
		 * @return True if given doc is excluded, i.e. if it will make rfox crash 
		 * if it is processed unintentionally
		 * 
		 * @param docInfo The document to check
		 */
		public boolean isDocExcluded(DocInfo docInfo);
		
		/**
		 * Stops the detector. 
		 * After stop, it is not possible to restart it
		 */
		public void stop();
	}

	/**
	 * A listener for  {@link HangDetector}
	 * @see #setCrashController(CrashDetector, HangListener, CISProperties)
	 */
	public interface HangListener {
		public void hangDetected(Thread hangingThread);
	}
}
