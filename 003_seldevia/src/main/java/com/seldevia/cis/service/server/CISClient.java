package com.seldevia.cis.service.server;

import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.communication.CommandClient;

import java.io.IOException;

/**
 * CIS client. It is used to control CIS server that is
 * command client.
 */
public class CISClient {

    // Command client
    private final CommandClient m_commandClient;

    /**
     * Constructor.
     * 
     * @param serverHost server host
     * @param serverPort server port
     * @throws IOException
     */
    public CISClient(String serverHost, int serverPort) throws IOException {
        // Only builds the command client; start() must still be called before sendCommand, as
        // CISServerStopper does.
        m_commandClient = new CommandClient(serverHost, serverPort);
    }

    /**
     * Start.
     * @throws IOException
     */
    public void start() throws IOException {
        m_commandClient.start();
    }

    /**
     * Stop.
     */
    public void stop() {
        m_commandClient.stop();
    }

    /**
     * Send command to server.
     * @param command command
     * @throws IOException
     */
    public void sendCommand(Command command) throws IOException {
        // The command must be an ExecutableCommand; any other Command implementation fails here
        // with ClassCastException.
        m_commandClient.sendCommand((ExecutableCommand) command);
    }
}
