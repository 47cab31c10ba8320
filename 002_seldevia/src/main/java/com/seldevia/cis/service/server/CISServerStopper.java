/*
 * Command-line tool that connects a CIS client to the given host and port, sends a stop-server
 * command and then disconnects. A successful send confirms only delivery, not that the server
 * stopped.
 */
package com.seldevia.cis.service.server;

import com.seldevia.cis.service.command.CommandFactory;

/**
 * Stops a running CIS server.
 */
public class CISServerStopper
{
	public static void main(String[] p_args) throws Exception
	{
		Arguments args = parseArgs(p_args);
		if (args == null)
		{
			return;
		}
		System.out.println("\nStarting CIS client...");
		CISClient client = new CISClient(args.m_host, args.m_port);
		client.start();
		System.out.println("started");
		System.out.println("\nSending stop command...");
		client.sendCommand(CommandFactory.createStopServerCommand());
		System.out.println("sent");
		System.out.println("\nStopping CIS client...");
		client.stop();
		System.out.println("stopped");
	}
	
	private static Arguments parseArgs(String[] p_args)
	{
		Arguments args = new Arguments();
		
		try
		{
			for (int i = 0; i < p_args.length; i++)
			{
				String arg = p_args[i];
				if (arg.equalsIgnoreCase("-help"))
				{
					printUsage();
					return null;
				}
				if (arg.equalsIgnoreCase("-host"))
				{
					// ++i consumes the value. A flag given last throws
					// ArrayIndexOutOfBoundsException, which the catch below reports as invalid
					// parameters.
					args.m_host = p_args[++i];
				}
				else if (arg.equalsIgnoreCase("-port"))
				{
					// A non-numeric port throws NumberFormatException and goes through the same
					// catch.
					args.m_port = Integer.parseInt(p_args[++i]);
				}
			}
			// -1 is the unset value from Arguments, so both -host and -port are required. For
			// example, passing only -host h fails with Missing parameter. Unknown arguments are
			// ignored.
			if (args.m_host == null || args.m_port == -1)
			{
				throw new IllegalArgumentException("Missing parameter");
			}
			return args;
		}
		catch (Exception e)
		{
			System.err.println("Invalid parameters: " + e.getMessage());
			printUsage();
			return null;
		}
	}
	
	private static void printUsage()
	{
		System.out.println("");
		System.out.println("Parameters:");
		System.out.println("-host : server host");
		System.out.println("-port : server port");
		System.out.println("[-help] : display this help");
		
	}
	
	private static class Arguments
	{
		private String m_host = null;
		private int m_port = -1;
	}
}
