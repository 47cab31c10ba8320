/*
 * Command-line entry point that starts a CIS server and blocks until it stops. main picks the
 * repository type from the arguments. launchServer then builds properties and a content factory,
 * creates the server with this launcher as its listener, registers the server with a JMX agent,
 * starts it and waits. serverStopped sets a flag and wakes the waiting thread, after which the JMX
 * agent is unregistered and stopped.
 */
package com.seldevia.cis.service.server;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.jmx.JMXCISServerAgent;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;

import java.io.IOException;

public class CISServerLauncher implements ServerListener
{
	private boolean m_serverStopped;
	
	public static void main(String[] p_args) throws Exception
	{
		ContentFactoryBuilder.ContentRepositoryType contentRepositoryType =
				ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;
		// Arguments are scanned in order, and a later --repository-type overrides an earlier one.
		// An exception from parseRepositoryType is thrown out of main, because this loop sits
		// outside the try.
		for (int i = 0; i < p_args.length; i++)
		{
			if (p_args[i].equals("--help"))
			{
				printUsage();
				return;
			}
			if (p_args[i].equals("--repository-type"))
			{
				// A flag with no value after it prints usage and returns without starting
				// anything.
				if (i == p_args.length - 1)
				{
					printUsage();
					return;
				}
				contentRepositoryType = parseRepositoryType(p_args[i + 1]);
			}
		}
		try
		{
			CISServerLauncher launcher = new CISServerLauncher();
			launcher.launchServer(contentRepositoryType);
		}
		catch (Throwable t)  //WARNING this catches all throwables, including OutOfMemoryError
		{
			t.printStackTrace();
			Logger.logError(CISServerLauncher.class,
					"FATAL ERROR, CANNOT START CIS SERVER", t);
		}
	}
	
	private CISServerLauncher()
	{
	}
	
	private void launchServer(ContentFactoryBuilder.ContentRepositoryType p_contentRepositoryType)
			throws IOException, ConfigurationException, ContentException
	{
		CISProperties props = ContentFactoryBuilder.createProperties(p_contentRepositoryType);
		APIContentFactory contentFactory = ContentFactoryBuilder.createContentFactory(p_contentRepositoryType, props);
		
		CISServer server = CISServerFactory.create(contentFactory, props, this);
		JMXCISServerAgent jmxAgent = new JMXCISServerAgent(props);
		// The agent is started and the server registered before server.start, so the JMX side
		// already exists during startup.
		jmxAgent.start(server, contentFactory);
		jmxAgent.registerServer(server);
		server.start();
		waitUntilServerStopped();
		jmxAgent.unregisterServer();
		jmxAgent.stop();
	}

	private synchronized void waitUntilServerStopped()
	{
		// Looping on the flag guards against spurious wakeups. An interrupt is only logged, and
		// the wait resumes.
		while (!m_serverStopped)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				Logger.logError(this, e);
			}
		}
	}

	/**
	 * @see ServerListener#serverStopping()
	 */
	@Override
	public void serverStopping()
	{
		System.out.println("\nStopping CIS server...");
	}

	/**
	 * @see ServerListener#serverStopped()
	 */
	@Override
	public synchronized void serverStopped()
	{
		System.out.println("stopped");
		m_serverStopped = true;
		// Wakes waitUntilServerStopped. Both methods synchronize on this launcher, so the waiting
		// thread sees the flag write.
		notifyAll();
	}

	private static ContentFactoryBuilder.ContentRepositoryType parseRepositoryType(String p_arg)
	{
		// A null or empty value yields null, which main passes on. createProperties then fails at
		// its switch with a NullPointerException.
		if (p_arg == null || p_arg.length() == 0)
		{
			return null;
		}
		if (p_arg.equals("documentum"))
		{
			return ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;
		}
		if (p_arg.equals("documentum-readonly"))
		{
			return ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY_READONLY;
		}
		if (p_arg.equals("documentum-external-storage"))
		{
			return ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY_EXTERNAL_STORAGE;
		}
		throw new IllegalArgumentException("bad repository type");
	}

	private static void printUsage()
	{
		System.out.println("java " + CISServerLauncher.class.getSimpleName() + " [--repository-type type]");
		System.out.println("Type is one of {documentum, documentum-readonly, documentum-external-storage}.");
	}
}
