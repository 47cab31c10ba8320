package com.seldevia.cis.service.server;

import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.communication.CommandClient;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;

import java.io.IOException;

/**
 * A client connecting to a running CIS server.
 */
public class CISClient
{
	private final CommandClient m_commandClient;
	
	/**
	 * Constructs a CIS client (without connecting it to the remote server).
	 * @param p_serverHost CIS server host address
	 * @param p_serverPort CIS server port
	 * @throws IOException if an error occurs
	 */
	public CISClient(String p_serverHost, int p_serverPort) throws IOException
	{
		// The monitor registers the client only after CommandClient construction succeeds, so a
		// failed constructor leaves nothing to release.
		m_commandClient = new CommandClient(p_serverHost, p_serverPort);
		ReleasableResourceMonitor.resourceTaken(this);
	}
	
	/**
	 * Connects to the remote CIS server.
	 * @throws IOException if an error occurs
	 */
	public void start() throws IOException
	{
		m_commandClient.start();
	}

	/**
	 * Disconnects from the remote CIS server.
	 */
	public void stop()
	{
		// Every constructed client must be stopped to balance resourceTaken, even if start was
		// never called.
		ReleasableResourceMonitor.resourceReleased(this);
		m_commandClient.stop();
	}

	/**
	 * Sends a command to the CIS server. A successfully sent command does not necessarily imply that
	 * it was executed (or executed successfully) by the CIS server.
	 * @param p_command command
	 * @throws IOException if an error occurs
	 */
	public void sendCommand(Command p_command) throws IOException
	{
		// Commands must also implement ExecutableCommand, such as those from CommandFactory;
		// anything else fails with ClassCastException.
		m_commandClient.sendCommand((ExecutableCommand) p_command);
	}
}
