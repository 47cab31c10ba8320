package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.ci.IDocsetRun;
import com.seldevia.cis.service.internal.command.StopServerCommand;
import com.seldevia.cis.service.internal.command.SynchronizeDocSetCommand;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.service.server.ServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;
import com.seldevia.cis.yvv.linguistic.Language;

import java.io.File;

/**
 * Tests cases concerning a clean stop of the server. 
 */
public class TestDfcCleanStop
extends ServiceTestCase
implements ServerListener
{
	/**
	 * Written by the server thread in serverStopped and read by the test thread.
	 */
	private volatile boolean m_stopped;
	
	/**
	 * Tests a clean stop of the server while waiting for a docset to be classified.
	 * @throws Exception Exception is raised if an unexpected error occurs. 
	 */
    public void testStopWhileWaiting() throws Exception
    {
    	// Prepare docbase for test case.
    	final CISProperties properties= new CISProperties();
    	final UtilDfcReloaded util= new UtilDfcReloaded(properties);

		// Cleaning first removes leftovers from an earlier run.
		util.cleanDocbase(); // In order to start clean, call cleanDocbase method, without stopping and restarting documentum.
		
		// Import some docs.
		final File[] testDocuments= getResources().listTestFiles(new String[] {"doc"}, true);
		// At least one .doc file is needed to have something to classify.
		assertTrue("No test file found", testDocuments.length > 0);
		for (final File file : testDocuments) 
		{
			util.createTestDocument(file);
		}
		
		// Create single taxonomy object.		
		final File tefFile= getResources().getTestFile("TEFOneCategory.xml");
		util.importTaxonomy(tefFile, "Products Example");

		// Starts CI server.
		util.startCISServer(this);

		// Try to stop correctly at a time when the server is waiting to classify a docset.
		m_stopped= false;
		try
		{
			util.synchronizeTaxonomy("Products Example", true);
			
			// Create a single scheduled docset run.
			final IDocsetRun run= util.getOrCreateDocsetAndDocsetRun(true, Language.ENGLISH);
			run.setScheduleEnabled(true);
			run.setRunInterval(1);
			run.setRunMode(1);
			run.save();
			
			final SynchronizeDocSetCommand command= new SynchronizeDocSetCommand(run.getDocsetId().getId(), true);
			final CISClient cisClient= new CISClient("localhost", ServerProperty.SERVER_PORT.getIntValue(properties));

			cisClient.start();
			cisClient.sendCommand(command);
			// Wait for 5 s to make sure that docset synchronization has 
			// definitely started
			Thread.sleep(5000);
			// Sent after the wait, while docset synchronization is running.
			final StopServerCommand stopCommand = new StopServerCommand();
			cisClient.sendCommand(stopCommand);
			cisClient.stop();
		}
		finally
		{
			// Wait for the server to stop.
			synchronized (this)
			{
				// The check and serverStopped share this lock, so a notify cannot slip in between
				// the check and the wait. The wait is capped at 60 * 1000 = 60 000 ms.
				if (!m_stopped) wait(60 * 1000);
			}
	
			// Runs in finally, so the stop is checked even if sending the commands threw.
			assertTrue("Stop failed", m_stopped);
		}
    	
    	// Reached only when the stop succeeded.
    	util.cleanDocbase();
    }

	/* (non-Javadoc)
	 * @see com.seldevia.cis.service.server.ServerListener#serverStopping()
	 */
	public void serverStopping()
	{
		// Nothing by design.
	}

	/* (non-Javadoc)
	 * @see com.seldevia.cis.service.server.ServerListener#serverStopped()
	 */
	public synchronized void serverStopped()
	{
		// Set under the lock before notify so the waiting test sees it when it wakes.
		m_stopped= true;
		this.notify();
	}
}
