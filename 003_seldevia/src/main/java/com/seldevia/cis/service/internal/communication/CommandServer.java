package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.log.Logger;
import com.seldevia.cis.service.internal.command.AcknowledgementResponse;
import com.seldevia.cis.service.internal.command.CommandProcessor;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.service.internal.command.ResponseCommand;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The command server receives requests from remote clients.
 * The command server opens a socket server when its starts to begin listening
 * for socket connections by a remote client.
 *
 * The command server is responsible for negotiating the
 * command version with the client when the negotiation
 * command is received. See NegotiateVersionCommand for more
 * information.
 *
 * The server can receive multiple connections and handle many clients at the same time.
 * When a connexion request is received, a new thread named stream reader is created
 * to handle this new connection.
 * Currently, no protection exists against opening too many socket connections to
 * DFT server, which can result in a socket exception "too many open files".
 *
 * Additionally, this class implements the ConnectionListener and so it must
 * not expose this interface.
 */
public class CommandServer implements ConnectionListener, CommandReceiver, NegotiatedVersionListener
{
    /**
     * Command processor to delegate the command received to be processed
     */
    private CommandProcessor m_commandProcessor;

    /**
     * Connection receiver is used to open and accept connections requests from remote clients
     */
    private ConnectionReceiver m_connectionReceiver;

    /**
     * Set of command streams, each associated with a remote client.
     * Mapping: client id (Integer) -> command streams (CommandStreams)
     */
    private final Map<Integer, CommandStreams> m_commandStreams;

    /**
     * The next client id to assign a client opening a new connection.
     */
    private int m_nextClientId;

    /**
     * The id of the client that has sent the command currently being processed.
     *
     * It is used in the setNegotiatedVersion
     * method to know to which client we must set
     * the given version number.
     */
    private int m_currentClientId;

    /**
     * Indicates whether the server has been stopped or not.
     *
     */
    private boolean m_stopped;


    /**
     * Instantiates a new command server.
     *
     * @param commandProcessor The processor to delegate the work to for each command received.
     */
    public CommandServer(CommandProcessor commandProcessor)
    {
        setCommandProcessor(commandProcessor);
        m_connectionReceiver = null;
        m_commandStreams = new HashMap<>(10);
        m_nextClientId = 0;
        m_currentClientId = -1;
        m_stopped = false;
    }


    /**
     * Sets the command processor for new processing commands received by remote clients.
     *
     * @param commandProcessor Command processor to use for new commands received
     */
    public synchronized void setCommandProcessor(CommandProcessor commandProcessor)
    {
        m_commandProcessor = commandProcessor;
        m_commandProcessor.setNegotiatedVersionListener(this);
    }


    /**
     * Opens a socket on specified port, and listen for a connection by a remote client.
     *
     * @param port The port to open the socket connection on
     * @exception IOException If an error occurs during the initialization (such as the port already in use)
     */
    public synchronized void start(int port) throws IOException
    {
        if (m_stopped)
        {
            return;
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command server starting");
            Logger.logDebug(this, "Starting to listen for client connections on port " + port);
        }

        try
        {
            m_connectionReceiver = new ConnectionReceiver(port, this);
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error when initializing the command server", ioe);
            throw ioe;
        }

        m_connectionReceiver.start();

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command server started");
        }
    }


    /**
     * Stops the command server.
     */
    public synchronized void stop()
    {
        if (m_stopped)
        {
            return;
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command server stopping");
        }
        m_stopped = true;

        //
        // Stop the connection receiver, so that no new connections can come in
        //
        if (m_connectionReceiver != null)
        {
            m_connectionReceiver.stop();
        }

        //
        // Stop all stream readers
        //
        for (CommandStreams commandStreams : m_commandStreams.values())
        {
            commandStreams.stop();
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command server stopped");
        }
    }


    /**
     * This method is called by the connection receiver whenever
     * a new connection is made by a remote client to the socket server.
     *
     * This method is synchronized on the server to prevent the
     * server from stopping while a connection is made, and
     * prevent a client connection to occur while the server
     * was stopped.
     *
     * @param inputStream When a socket connection is made, returns the input stream to get the commands from the client
     * @param outputStream When a socket connection is made, returns the output stream to write to send a response
     */
    public synchronized void receiveConnection(InputStream inputStream, OutputStream outputStream)
    {
        if (m_stopped)
        {
            return;
        }

        int clientId = m_nextClientId ++;

        if (Logger.isInfoEnabled(this))
        {
            Logger.logInfo(this, "Connexion received (clientId=" + clientId + ")");
        }

        try
        {
            CommandStreams commandStreams;
            commandStreams = new CommandStreams(clientId, inputStream, outputStream, this, true);
            m_commandStreams.put(clientId, commandStreams);
            commandStreams.start();
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error when opening a new remote client connexion", ioe);
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }


    /**
     * Receives a command from the initiator mapped to the id.
     *
     * This method is synchronized on the server to prevent the
     * server from stopping while a command is received.
     * Commands are processed one at a time.
     *
     * @param clientId The identifier for the connection where this command came from
     * @param command The command received
     */
    public synchronized void receiveCommand(int clientId, InternalCommand command)
    {
        if (m_stopped)
        {
            return;
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command received (clientId=" + clientId
                + ", command=" + command + ", id=" + command.getCommandId() + ")");
        }

        //
        //Ignore the command you don't understand. It will be better not to receive the command corrupted then processing it
        //with potential side effects.
        //It is better not to send bad responses to the client because we can't even distinguish between properly processed
        // or corrupted. It is better to timeout the client on information than telling him we are ok when we are not
        //
        //Note that it's important that this check is done has soon as possible in the receiving of the command
        //because it is also the place where we will negotiate the version with the client
        //
        if(command.getCommandVersion() > 1)
        {
            Logger.logError(this, "Ignoring command with unsupported version (clientId=" + clientId
                    + ", command=" + command + ", id=" + command.getCommandId() + ")");
            return;
        }

        // Save the current client id so that we can use it in the setNegotiatedVersion method
        // when NegotiateVersionCommand is processed.
        m_currentClientId = clientId;

        //
        // Notice that we are still using ExecutableCommand here.
        // It is just used to hide the difference between commands that
        // always return a response and commands that return an acknowledgement
        //
        ExecutableCommand executableCommand = (ExecutableCommand) command;

        //
        // Process the command
        // If the command must not send a result to the client, an acknowledgement is sent to acknowledge
        // communication with the client.
        //
        if (executableCommand.isResultReturned())
        {
            ResponseCommand responseCommand = executableCommand.process(m_commandProcessor);
            sendResponse(clientId, responseCommand);
        }
        else
        {
            sendResponse(clientId, new AcknowledgementResponse(executableCommand));
            executableCommand.process(m_commandProcessor);
        }
    }


    /**
     * This method is called by the stream reader whenever
     * a disconnection with a remote client is detected.
     * The client has been closed and no commands can be sent anymore.
     *
     * @param clientId The id of the client that has been disconnected
     */
    public synchronized void notifyDisconnection(int clientId)
    {
        if (Logger.isInfoEnabled(this))
        {
            Logger.logInfo(this, "Client disconnected (clientId=" + clientId + ")");
        }

        disconnectClient(clientId);
    }


    /**
     * Sets the version returned from the client
     * into all future commands sent to that client.
     *
     * Notice that the currentClientId attribute is initialized
     * as soon as a new command is received by the server, so it
     * identifies the client that sent the negotiation command.
     */
    public synchronized void setNegotiatedVersion(int negotiatedVersion)
    {
        //
        // Display a trace if we downgrade to client command version
        //
        if (Logger.isInfoEnabled(this) && negotiatedVersion < 1)
        {
            Logger.logInfo(this, "Downgrading command version from 1 to " + negotiatedVersion
                    + " with client id=" + m_currentClientId);
        }

        CommandStreams commandStreams = m_commandStreams.get(Integer.valueOf(m_currentClientId));

        //
        // Change the version set in the commands for all commands and responses sent afterwards.
        //
        commandStreams.getCommandWriter().setCommandVersion(negotiatedVersion);
    }


    //
    // Private methods
    //

    /**
     * Sends a response to the command previously processed.
     *
     * @param responseCommand Response command that will save the result to send to the client
     */
    private void sendResponse(int clientId, ResponseCommand responseCommand)
    {
        try
        {
            if (Logger.isDebugEnabled(this))
            {
                Logger.logDebug(this,
                    "Response sent (clientId=" + clientId + ", response=" + responseCommand
                                + ", id=" + responseCommand.getCommandId() + ")");
            }

            m_commandStreams.get(Integer.valueOf(clientId)).getCommandWriter().write(responseCommand);
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error while sending a command response (" + responseCommand + ")", ioe);
            disconnectClient(clientId);
        }
    }


    private void disconnectClient(int clientId)
    {
        if (Logger.isInfoEnabled(this))
        {
            Logger.logInfo(this, "Disconnecting client (clientId=" + clientId + ")");
        }

        m_commandStreams.get(Integer.valueOf(clientId)).stop();
        m_commandStreams.remove(Integer.valueOf(clientId));
    }


    private void closeQuietly(Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error when closing a remote client stream", ioe);
        }
    }
}
