package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.log.Logger;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.service.internal.command.NegotiateVersionCommand;
import com.seldevia.cis.service.internal.command.ResponseCommand;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * CommandClient
 *
 */
public class CommandClient implements CommandReceiver
{
    /**
     * Time in milliseconds to wait for a response until throwing an IOException
     */
    private static final long RESPONSE_WAITING_DELAY = 20000;

    /**
     * Socket connection stream
     */
    private final Socket m_socket;

    /**
     * Command streams
     */
    private final CommandStreams m_commandStreams;

    /**
     * Map containing the commands sent along with their responses received.
     * Mapping: command id (Long) -> command sent (SentCommand)
     */
    private final Map<Long, SentCommand> m_sentCommands;

    /**
     * Command id to assign to the next command sent
     */
    private long m_nextCommandId;

    /**
     * Indicates whether a disconnection from the server has occurred
     */
    private boolean m_disconnected;

    /**
     * Indicates whether the client has been stopped or not.
     */
    private boolean m_stopped;


    /**
     * Creates a command client.
     * The command client manages all the communications between the application that
     * uses this client and the remote server.
     *
     * @param serverHost The remote server host
     * @param serverPort The remote server port
     * @exception IOException If an error occurs while opening the socket
     */
    public CommandClient(String serverHost, int serverPort) throws IOException
    {
        //
        // Open a socket connection to the server
        //
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Creating command client, opening a socket connection to server host="
                                + serverHost + " port=" + serverPort);
        }

        try
        {
            m_socket = new Socket(serverHost, serverPort);
            m_commandStreams = new CommandStreams(-1, m_socket.getInputStream(), m_socket.getOutputStream(), this, false);
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error when initializing the command client "
                + "(attempting to open a socket connection to server host="
                + serverHost + " port=" + serverPort + ")", ioe);
            throw ioe;
        }

        m_sentCommands = new HashMap<>();
        m_nextCommandId = 1;
        m_disconnected = false;
        m_stopped = false;
    }


    /**
     * Starts the command client by starting the communication thread
     * and negociating the version with the remote server.
     */
    public void start() throws IOException
    {
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Starting command client");
        }

        //
        // Start the command streams.
        //
        m_commandStreams.start();

        // Negociate the version with the server.
        NegotiateVersionCommand negotiationCommand = new NegotiateVersionCommand();
        sendCommand(negotiationCommand);

        int maxServerVersion = negotiationCommand.getMaxServerVersion();
        int negotiatedVersion = negotiationCommand.getNegotiatedVersion();

        //
        // Display a trace if we downgrade to server version
        //
        if (Logger.isInfoEnabled(this) && negotiatedVersion < 1)
        {
            Logger.logInfo(this, "Downgrading command version from 1 to " + negotiatedVersion + " with server");
        }

        //
        // Change the version returned from the server in the CommandWriter object
        // for all new commands and responses.
        //
        synchronized (this)
        {
            m_commandStreams.getCommandWriter().setCommandVersion(negotiatedVersion);
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Negotiated command version=" + negotiatedVersion
                    + " (server version=" + maxServerVersion + ")");
        }
    }


    /**
     * The client is done communicating with the server. The client should be stopped by the object that owned it.
     */
    public synchronized void stop()
    {
        if (m_stopped)
        {
            return;
        }

        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Stopping command client");
        }

        m_stopped = true;
        if (!m_socket.isClosed())
        {
            m_commandStreams.stop();

            try
            {
                m_socket.close();
            }
            catch (IOException ioe)
            {
                Logger.logError(this, "IO error when closing the socket connected to the server", ioe);
            }
        }
    }


    /**
     * Sends a command to the remote server.
     * The method is "synchronous": it waits until the command's related response is received.
     * Note that the method is not synchronized because there is no need to prevent multiple threads
     * to use this method at the same time; a command sent will be put in a map and notified to the caller.
     *
     * @param command The command to send to the server.
     * @exception IOException     If a problem occurs related to the network connectivity between this client and
     *             the remote server, like a client disconnection.
     * @exception IllegalStateException If the command client has been stopped before this method is called.
     */
    public void sendCommand(ExecutableCommand command) throws IOException
    {
        if (m_stopped)
        {
            throw new IllegalStateException("Command client stopped");
        }

        try
        {
            sendCommandInternal(command);
        }
        catch (IOException ioe)
        {
            //
            // Stop the client when a network error occurs.
            // Without this, no commands could be sent anymore.
            //
            stop();
            throw ioe;
        }
    }


    /**
     * Manages a response from the server.
     * This method is called by the stream reader once a response is received.
     * Note: This method must check that everything is ok, notably note assume that
     * the response command is a ResponseCommand.
     */
    public synchronized void receiveCommand(int clientId, InternalCommand command)
    {
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Command response received (response=" + command
                    + ", id=" + command.getCommandId() + ")");
        }

        SentCommand sentCommand = m_sentCommands.remove(Long.valueOf(command.getCommandId()));
        if (sentCommand == null)
        {
            if (Logger.isWarnEnabled(this))
            {
                Logger.logWarn(this, "No command sent with id=" + command.getCommandId()
                        + ". Ignoring response=" + command);
            }
        }
        else
        {
            try
            {
                synchronized (sentCommand)
                {
                    sentCommand.m_responseCommand = (ResponseCommand)command;
                    sentCommand.notify();
                }
            }
            catch (ClassCastException e) //don't want to kill the read loop
            {
                Logger.logError(this, "Received inappropriate response="
                        + command + " class=" + command.getClass()
                        + " for command=" + sentCommand.m_executableCommand
                        //now display the obj with the same ID as the response command
                        //so that we spot a problem in the server if any.
                        + " with id=" + sentCommand.m_executableCommand.getCommandId());
            }
        }
    }


    /**
     * Notification that a disconnection is detected by the communication thread.
     */
    public synchronized void notifyDisconnection(int clientId)
    {
        if (Logger.isInfoEnabled(this))
        {
            Logger.logInfo(this, "Disconnection of the server");
        }
        m_disconnected = true;

        // Notify all threads waiting for responses about the disconnection detected.
        for (SentCommand sentCommand : m_sentCommands.values())
        {
            synchronized (sentCommand)
            {
                sentCommand.notify();
            }
        }
        m_sentCommands.clear();
    }


    //
    // Private methods
    //

    private void sendCommandInternal(ExecutableCommand command) throws IOException
    {
        if (m_disconnected)
        {
            throwDisconnectionException();
        }

        SentCommand sentCommand;
        try
        {
            synchronized (this)
            {
                //
                // Prepare a command to send
                //
                sentCommand = prepareCommandToSend(command);

                //
                // Send the command to the remote server
                //
                if (Logger.isDebugEnabled(this))
                {
                    Logger.logDebug(this, "Sending command (command=" + command
                            + ", id=" + command.getCommandId() + ")");
                }

                m_commandStreams.getCommandWriter().write(command);
            }
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error while sending a command (command=" + command + ")", ioe);
            throw ioe;
        }
        //
        // Wait for a response from the server
        //
        try
        {
            waitResponse(sentCommand);
        }
        catch (IOException ioe)
        {
            Logger.logError(this, "IO error while waiting for a command response (command="+
                             command + ")", ioe);
            throw ioe;
        }
    }


    /**
     * Prepare a command to be sent.
     * Assigns a command id to the command and store it
     * in the pending commands map.
     * @return A SentCommand object which must be used to be waited.
     */
    private SentCommand prepareCommandToSend(ExecutableCommand command)
    {
        long commandId = nextCommandId();
        command.setCommandId(commandId);
        SentCommand sentCommand = new SentCommand(command);
        m_sentCommands.put(Long.valueOf(commandId), sentCommand);

        return sentCommand;
    }


    /**
     * Obtains the next available command id.
     * The command id is used to identify the command sent with the
     * response received.
     */
    private long nextCommandId()
    {
        return m_nextCommandId ++;
    }


    /**
     * Waits for a response from the server.
     *
     * @exception IOException If any communication error happened with the server.
     */
    private void waitResponse(SentCommand sentCommand) throws IOException
    {
        try
        {
            synchronized (sentCommand)
            {
                // The command client must not wait infinitely. If no response is received after
                // a certain delay, we assume that a communication problem exists.
                if (sentCommand.m_responseCommand == null)
                {
                    sentCommand.wait(RESPONSE_WAITING_DELAY);
                }
            }
        }
        catch (InterruptedException ie)
        {
            Logger.logError(this,"Interruption while waiting for a response for command="
                                + sentCommand.m_executableCommand, ie);
            Thread.currentThread().interrupt();
            InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for a response for command="
                                + sentCommand.m_executableCommand
                                + " with id=" + sentCommand.m_executableCommand.getCommandId());
            iioe.initCause(ie);
            throw iioe;
        }

        if (m_disconnected && !sentCommand.m_executableCommand.isDisconnectionExpected())
        {
            throwDisconnectionException();
        }

        if (sentCommand.m_responseCommand == null)
        {
            throw new IOException("Response not received for command="
                               + sentCommand.m_executableCommand
                               + " with id=" + sentCommand.m_executableCommand.getCommandId());
        }

        try
        {
            sentCommand.m_executableCommand.processResponse(sentCommand.m_responseCommand);
        } catch (ClassCastException e)
        {
            throw new IOException("Received inappropriate response="
                              + sentCommand.m_responseCommand + " class="
                              + sentCommand.m_responseCommand.getClass()
                              + " for command=" + sentCommand.m_executableCommand
                              //now display the obj with the same ID as the response command
                              //so that we spot a problem in the server if any.
                              + " with id=" + sentCommand.m_executableCommand.getCommandId());
        }
    }

    private static void throwDisconnectionException() throws IOException
    {
        throw new IOException("Disconnection of the server");
    }

    //
    // Inner types
    //

    /**
     * Object to wrap commands sent to the server and the response received.
     */
    private class SentCommand
    {
        private ExecutableCommand m_executableCommand;
        private ResponseCommand m_responseCommand;


        private SentCommand(ExecutableCommand executableCommand)
        {
            m_executableCommand = executableCommand;
            m_responseCommand = null;
        }
    }

    /**
     * Test only method: provoke a network error programmatically, by unexpectedly
     * closing the socket on one side.
     *
     * @param socketErrorType 1 closes the socket, 2 shuts down its output side,
     * 3 shuts down its input side; other values do nothing
     */
    void provokeNetworkError_TEST_ONLY(int socketErrorType) throws IOException
    {
        switch (socketErrorType)
        {
            case 1:
            {
                m_socket.close();
                break;
            }
            case 2:
            {
                m_socket.shutdownOutput();
                break;
            }
            case 3:
            {
                m_socket.shutdownInput();
                break;
            }
        }
    }
}
