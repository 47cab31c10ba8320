/*
 * Command-line tool that classifies a directory of documents against a taxonomy TEF file. It runs
 * an in-process server over the filesystem content factory and drives that server through a local
 * client. main parses the arguments, then calls start and classify, with stop in a finally block.
 * classify writes a temporary docset properties file, primes the mockup assign manager with the
 * document count and sends a synchronize command. The calling thread then waits on this object's
 * monitor until docProcessingComplete sets the completion flag, and the collected category
 * assignments go to the supplied listener.
 */
package com.seldevia.cis.service.internal.adapter.mockup.filesystem;

import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.CategoryAssignmentsPerDoc;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.DocProcessingListener;
import com.seldevia.cis.service.internal.adapter.mockup.simulation.MockupCategoryAssignManager;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.ContentUpdater;
import com.seldevia.cis.service.internal.docstatus.NullStatusKeeper;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class FsDocSetClassifier implements DocProcessingListener
{
	/**
	 * Set in a static initializer so the property is already in place when the class is first
	 * loaded, before any server is started.
	 */
	static
	{
		// Disables the temporary docsets directory.
		System.setProperty("cis.test.disableTmpDocSetsDir", "true");
	}

	/**
	 * Wait limit in milliseconds: 30000 ms is 30 seconds before classify reports a timeout.
	 */
	private static final long CLASSIFICATION_TIMEOUT = 30000;

	private final boolean m_trace;
	private final CISProperties m_cisProperties;
	private final MockupCategoryAssignManager m_assignManager;
	/**
	 * Null until start creates it; stop uses this to skip shutdown when start never got that far.
	 */
	private CISClient m_client;
	/**
	 * Written by docProcessingComplete and read by waitAndWriteCategoryAssignments, both of which
	 * synchronize on this object.
	 */
	private boolean m_docProcessingComplete;

	public static void main(String[] args) throws Exception
	{
		Arguments arguments = parseArgs(args);

		FsDocSetClassifier docSetClassifier = new FsDocSetClassifier(arguments.m_trace);
		FsClassificationWriter classifWriter = null;
		try
		{
			docSetClassifier.start();
			// The writer is created only after start succeeds; if start throws, it stays null and
			// the finally block skips closing it.
			classifWriter = new FsClassificationWriter(new FileWriter(arguments.m_outputFile), arguments.m_list, arguments.m_chart);
			docSetClassifier.classify(arguments.m_docsDir, arguments.m_taxoFile, classifWriter);
		}
		finally
		{
			// Runs even after a failure, so the server is still sent its stop command.
			docSetClassifier.stop();
			if (classifWriter != null)
				classifWriter.close();
		}
	}

	/**
	 * Creates the document set classifier.
	 * @param trace indicate if this program should display traces or not.
	 * @throws IOException when it fails to load the CisProperties.
	 * @throws ConfigurationException when the properties validation fails.
	 */
	public FsDocSetClassifier(boolean trace) throws IOException, ConfigurationException
	{
		m_trace = trace;
		m_cisProperties = new CISProperties();
		ServerProperty.validate(m_cisProperties);
		// The assign manager is handed this object and later holds the per-document assignments
		// that are read after completion.
		m_assignManager = new MockupCategoryAssignManager(this, true);
	}

	/**
	 * Starts the CIS server and the client.
	 * @throws IOException 
	 * @throws ConfigurationException 
	 * @throws ContentException
	 */
	public void start() throws IOException, ContentException, ConfigurationException
	{
		if (m_trace)
			System.out.println("Starting server...");
		// The updater shares the same assign manager that classify reads from once processing
		// completes.
		ContentUpdater updater = new FsContentUpdater(m_assignManager, null, null, new NullStatusKeeper());
		// The TEF file is read where it is, so the sync directory (for taxonomy snapshots) stays empty.
		File dataSyncDir = new File(System.getProperty("java.io.tmpdir"), "FsDocSetClassifier.sync");
		ContentFactory contentFactory = new FsContentFactory(m_cisProperties, dataSyncDir, updater);
		CISServer server = CISServerFactory.create(contentFactory, m_cisProperties, new NullServerListener());
		server.start();

		if (m_trace)
			System.out.println("Starting client...");
		// Connects to localhost on the server port taken from the same properties object that was
		// given to the server.
		m_client = new CISClient("localhost", ServerProperty.SERVER_PORT.getIntValue(m_cisProperties));
		m_client.start();
	}

	/**
	 * Stops the server and the client.
	 * @throws IOException
	 */
	public void stop() throws IOException
	{
		if (m_client == null)
			return;
		if (m_trace)
			System.out.println("Stopping server...");
		// The stop command travels through the client, so the client is stopped only afterwards.
		m_client.sendCommand(CommandFactory.createStopServerCommand());
		if (m_trace)
			System.out.println("Stopping client...");
		m_client.stop();
		if (m_trace)
			System.out.println("Done");
	}

	/**
	 * Requests the server to classify the specified set of documents and waits for the classification to finished.
	 * @param docsDir
	 * @param taxoTefFile
	 * @throws InterruptedException if the thread blocking this method is interrupted while waiting for the completion. 
	 * @throws IOException if it fails to write the docset file.
	 */
	public void classify(File docsDir, File taxoTefFile, FsClassificationListener classifListener) throws IOException, InterruptedException
	{
		// listFiles counts every entry, subdirectories included: a directory holding 3 files and 1
		// subfolder gives 4, and that is the count the assign manager is primed with.
		int docsToProcessCount = docsDir.listFiles().length;
		if (m_trace)
			System.out.println("Classifying the docset (" + docsToProcessCount + " docs)...");
		File docSetFile = createDocSetFile(docsDir, taxoTefFile);
		// Reset before the command is sent, so a completion left over from an earlier classify
		// call is not taken for this one.
		m_docProcessingComplete = false;
		// The expected total is set before processing is requested.
		m_assignManager.init(docsToProcessCount);
		m_client.sendCommand(CommandFactory.createSynchronizeDocSetCommand(docSetFile.getAbsolutePath(), true));
		waitAndWriteCategoryAssignments(classifListener);
	}

	private static File createDocSetFile(File docsDir, File taxoTefFile) throws IOException
	{
		// A relative path, so the file lands in the working directory and is overwritten by each
		// classify call; deleteOnExit removes it when the JVM exits.
		File docSetFile = new File("docset.tmp.txt");
		docSetFile.deleteOnExit();

		Properties props = new Properties();
		props.setProperty("docsetName", docSetFile.getName());
		props.setProperty("docsDir", docsDir.getAbsolutePath());
		// The docset runs in TEST execution mode with scheduling off and a zero run interval, and
		// its taxonomy id is the TEF file's absolute path.
		props.setProperty("isQueueBoundDocset", Boolean.FALSE.toString());
		props.setProperty("defaultDocset", Boolean.FALSE.toString());
		props.setProperty("taxonomyIds", taxoTefFile.getAbsolutePath());
		props.setProperty("executionMode", ExecutionMode.TEST.toString());
		props.setProperty("isSchedulable", Boolean.FALSE.toString());
		props.setProperty("runIntervalMillis", "0");
		props.setProperty("runOwner", "UnitTest");
		// Closed in finally so the file handle is released even if store fails.
		FileOutputStream out = new FileOutputStream(docSetFile);
		try
		{
			props.store(out, "");
		}
		finally
		{
			out.close();
		}

		return docSetFile;
	}

	private synchronized void waitAndWriteCategoryAssignments(FsClassificationListener classifListener) throws InterruptedException
	{
		// The flag is checked while holding the monitor, and docProcessingComplete needs the same
		// monitor, so a completion signalled before this point is not missed.
		if (!m_docProcessingComplete)
		{
			if (m_trace)
				System.out.println("Waiting completion...");
			// wait releases the monitor so docProcessingComplete can enter, and it returns on
			// notify or after the timeout; the flag is checked again to tell the two apart.
			wait(CLASSIFICATION_TIMEOUT);
			if (!m_docProcessingComplete)
				throw new IllegalStateException("Classification timeout");
		}
		if (m_trace)
			System.out.println("Writing category assignments...");
		for (CategoryAssignmentsPerDoc categoryAssignmentsPerDoc : m_assignManager.getCategoryAssignmentsPerDocs())
			classifListener.receiveClassification((FsDocHandle)categoryAssignmentsPerDoc.getDocHandle(), categoryAssignmentsPerDoc.getCategoryAssignments());
	}

	/**
	 * Nothing to do here: only overall completion is waited on.
	 */
	public void firstDocProcessed()
	{
	}

	public synchronized void docProcessingComplete()
	{
		m_docProcessingComplete = true;
		// Wakes the thread blocked in waitAndWriteCategoryAssignments.
		notify();
	}

	///////////////////////////////////////////////////////////////////////
	//
	// Program arguments management
	//
	///////////////////////////////////////////////////////////////////////

	private static class Arguments
	{
		private File m_docsDir;
		private File m_taxoFile;
		private File m_outputFile;
		private boolean m_list;
		private boolean m_chart;
		private boolean m_trace;
	}

	/**
	 * Options match without regard to case, and the ones that take a value read it from the next
	 * argument. Unknown arguments are ignored. If -docsDir, -taxo or -output is missing, usage is
	 * printed before the exception is rethrown.
	 */
	private static Arguments parseArgs(String[] args)
	{
		System.out.println("------------------------------------------");
		Arguments arguments = new Arguments();
		try
		{
			for (int i = 0; i < args.length; i++)
			{
				String arg = args[i];
				if (arg.equalsIgnoreCase("-docsDir"))
				{
					// The pre-increment consumes the value, so the loop does not treat it as an
					// option.
					arguments.m_docsDir = new File(args[++i]);
					System.out.println("docsDir=" + arguments.m_docsDir);
				}
				else if (arg.equalsIgnoreCase("-taxo"))
				{
					arguments.m_taxoFile = new File(args[++i]);
					System.out.println("taxo=" + arguments.m_taxoFile);
				}
				else if (arg.equalsIgnoreCase("-output"))
				{
					arguments.m_outputFile = new File(args[++i]);
					System.out.println("outputFile=" + arguments.m_outputFile);
				}
				else if (arg.equalsIgnoreCase("-list"))
				{
					arguments.m_list = true;
					System.out.println("list=" + arguments.m_list);
				}
				else if (arg.equalsIgnoreCase("-chart"))
				{
					arguments.m_chart = true;
					System.out.println("chart=" + arguments.m_chart);
				}
				else if (arg.equalsIgnoreCase("-trace"))
				{
					arguments.m_trace = true;
					System.out.println("trace=" + arguments.m_trace);
				}
			}

			if (arguments.m_docsDir == null || arguments.m_taxoFile == null || arguments.m_outputFile == null)
				throw new IllegalArgumentException("Missing argument");
		}
		catch (IllegalArgumentException e)
		{
			printUsage();
			throw e;
		}
		System.out.println("------------------------------------------");
		return arguments;
	}

	private static void printUsage()
	{
		System.out.println("Parameters:");
		System.out.println("-docsDir <docs directory> -taxo <taxonomy TEF file> -output <output file> [-list] [-chart] [-trace]");
	}
}
