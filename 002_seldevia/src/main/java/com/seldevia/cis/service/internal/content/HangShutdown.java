/*
 * Reacts to a hang reported by CrashController by logging the hanging thread's name and stack,
 * asking the server to stop with that thread, and then exiting the JVM with status -1.
 */
package com.seldevia.cis.service.internal.content;

import com.seldevia.cis.service.internal.server.CISServerImpl;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;

/**
 * Stops the server and terminates the JVM when a hanging thread is detected.
 */
public class HangShutdown implements CrashController.HangListener {
	private final CISServerImpl m_server;

	public HangShutdown(CISServerImpl server) {
		m_server = server;
	}
	
	/**
	 * from {@link CrashController.HangListener}
	 */
	public void hangDetected(Thread hangingThread) {
		Logger.logError(this,"Fatal hang detected in thread "+hangingThread.getName()+". Stopping the server and terminating the JVM.");
		
		// getStackTrace returns an empty array for a thread that has terminated, in which case
		// only the header line is logged.
		StackTraceElement[] stack = hangingThread.getStackTrace();
		if (stack!=null) {
			StringBuilder trace = new StringBuilder("");
			for (StackTraceElement element : stack)
				trace.append('\t').append(element).append('\n');
	
			Logger.logError(this,"Thread stack trace: \n"+trace);
		}
		
		m_server.stop(hangingThread);
		
		Logger.logError(this,"***** SYSTEM EXIT *****");
		
		System.exit(-1);
	}
}
