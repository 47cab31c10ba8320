package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.service.internal.command.NegotiateVersionCommand;
import com.seldevia.cis.service.internal.command.ResponseCommand;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.shared.util.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * A socket-based command client. Can only be used to send commands to
 * the command server.
 */
public class CommandClient implements CommandReceiver
{
   /** Maximum time to wait for a command response, in ms. */
   private static final long RESPONSE_WAITING_DELAY = 20000;

   private final Socket m_socket;

   private final CommandStreams m_commandStreams;

   /** Map (Id-command) of commands sent but still waiting for a response. */
   private final Map<Long, SentCommand> m_sentCommands;

   private long m_nextCommandId;

   /** Indicates that the server just disconnected. */
   private boolean m_disconnected;

   /**
    * Indicates that the client is stopped. When in this state, the object
    * cannot be used anymore.
    */
   private boolean m_stopped;   

   /**
    * Creates a new command client.
    * @param serverHost
    * @param serverPort
    * @throws IOException
    *             If an IO error occurs when opening the socket connection or
    *             when initializing the communication channel.
    */
   public CommandClient(final String serverHost, final int serverPort)
         throws IOException
   {
      CommandLogger.logDebug(this, "Creating command client, opening a socket"
            + " connection to server host=" + serverHost
            + " port=" + serverPort);
      Socket socket = null;
      try {
         socket = new Socket(serverHost, serverPort);
         m_socket = socket;
         // A client has a single connection, so no client id is used (-1).
         m_commandStreams = new CommandStreams(-1,
               m_socket.getInputStream(), m_socket.getOutputStream(),
               this, false);
      }
      catch (IOException e) {
         CommandLogger.logError(this, "IO error when initializing the command"
               + " client (attempting to open a socket connection to server"
               + " host=" + serverHost + " port=" + serverPort + ")", e);
         if (socket != null) {
            try {
               socket.close();
            }
            catch (IOException closeException) {
               // No additional action to perform.
            }
         }
         throw e;
      }
      m_sentCommands = new HashMap<Long, SentCommand>();
      m_nextCommandId = 1L;
      m_disconnected = false;
      m_stopped = false;

      ReleasableResourceMonitor.resourceTaken(this);
   }

   /**
    * Starts the command client, allowing it to receive and send commands
    * to/from a remote server.
    */
   public void start() throws IOException
   {
      if (CommandLogger.isDebugEnabled(this)) {
         CommandLogger.logDebug(this, "Starting command client");
      }

      m_commandStreams.start();

      NegotiateVersionCommand negotiationCommand =
         new NegotiateVersionCommand();
      sendCommand(negotiationCommand);
      int maxServerVersion = negotiationCommand.getMaxServerVersion();
      int negotiatedVersion = negotiationCommand.getNegotiatedVersion();
      if (CommandLogger.isInfoEnabled(this)
            && (negotiatedVersion < 2)) {
         CommandLogger.logInfo(this, "Downgrading command version from "
               + 2 + " to " + negotiatedVersion
               + " with server");
      }
      synchronized (this) {
         m_commandStreams.getCommandWriter().setCommandVersion(
               negotiatedVersion);
      }
      
      if (CommandLogger.isDebugEnabled(this)) {
         CommandLogger.logDebug(this, "Negotiated command version="
               + negotiatedVersion + " (server version=" + maxServerVersion + ")");
      }
   }

   /** Stops the command client and closes its connection to the server. */
   public synchronized void stop()
   {
      ReleasableResourceMonitor.resourceReleased(this);

      if (m_stopped) {
         return;
      }

      if (CommandLogger.isDebugEnabled(this)) {
         CommandLogger.logDebug(this, "Stopping command client");
      }
      m_stopped = true;
      m_commandStreams.stop();

      if (!m_socket.isClosed()) {
         try {
            m_socket.close();
         }
         catch (IOException e) {
            // No additional action to perform.
            CommandLogger.logError(this,
                  "IO error when closing the socket connected to the server",
                  e);
         }
      }
   }

   /**
    * Sends a command to the remote server. If a response is expected,
    * the current thread is blocked until it is received, or an exception
    * occurs.
    * @param command
    *           The command to send to the server.
    * @throws IOException
    *            If an error occurs when exchanging the commands (broken
    *            socket or connection lost). When an IO exception occurs,
    *            the communication with the server cannot be performed
    *            anymore.
    */
   public void sendCommand(final ExecutableCommand command) throws IOException
   {
      if (m_stopped) {
         throw new IllegalStateException("Command client stopped");
      }

      try {
         sendCommandInternal(command);
      }
      catch (IOException e) {
         // Need to terminate the client.
         stop();
         throw e;
      }
   }

   /**
    * Handles a response received from the server: hands it to the sent
    * command with the same id and wakes up the thread waiting for it.
    */
   public synchronized void receiveCommand(final int clientId,
         final InternalCommand command)
   {
      if (CommandLogger.isDebugEnabled(this)) {
         CommandLogger.logDebug(this, "Command response received (response="
               + command + ", id=" + command.getCommandId() + ")");
      }
      final SentCommand sentCommand =
         m_sentCommands.remove(Long.valueOf(command.getCommandId()));
      if (sentCommand == null) {
         if (CommandLogger.isWarnEnabled(this)) {
            CommandLogger.logWarn(this, "No command sent with id="
                  + command.getCommandId() + ". Ignoring response=" + command);
         }
      }
      else {
         try {
            synchronized (sentCommand) {
               sentCommand.m_responseCommand = (ResponseCommand) command;
               sentCommand.notify();
            }
         }
         catch (ClassCastException e) {
            CommandLogger.logError(this, "Received inappropriate response="
                  + command + " class=" + command.getClass() + " for command="
                  + sentCommand.m_executableCommand + " with id="
                  + sentCommand.m_executableCommand.getCommandId());
            synchronized (sentCommand) {
               sentCommand.notify();
            }
         }
      }
   }

   /**
    * Wakes up the 'sendCommand' methods that is still waiting for a response
    * from the server. This method is called when a disconnection occurs.
    */
   public synchronized void notifyDisconnection(final int clientId)
   {
      if (CommandLogger.isInfoEnabled(this)) {
         CommandLogger.logInfo(this, "Disconnection of the server");
      }
      m_disconnected = true;
      for (SentCommand sentCommand : m_sentCommands.values()) {
         synchronized (sentCommand) {
            sentCommand.notify();
         }
      }
      m_sentCommands.clear();
   }

   /**
    * Sends a command to the remote server. If a response is expected,
    * the current thread is blocked until it is received, or an exception
    * occurs.
    * @param command
    *           The command to send to the server.
    * @throws IOException
    *            If an error occurs when exchanging the commands (broken
    *            socket or connection lost). When an IO exception occurs,
    *            the communication with the server cannot be performed
    *            anymore.
    */
   private void sendCommandInternal(final ExecutableCommand command)
      throws IOException
   {
      if (m_disconnected) {
         throwDisconnectionException();
      }

      final SentCommand sentCommand;
      try {
         synchronized (this) {
            sentCommand = prepareCommandToSend(command);
            if (CommandLogger.isDebugEnabled(this)) {
               CommandLogger.logDebug(this, "Sending command (command="
                     + command + ", id=" + command.getCommandId() + ")");
            }
            m_commandStreams.getCommandWriter().write(command);
         }
      }
      catch (IOException e) {
         if (CommandLogger.isDebugEnabled(this)) {
            CommandLogger.logDebug(this,
                  "IO error while sending a command (command=" + command + ")",
                  e);
         }
         throw e;
      }

      try {
         waitResponse(sentCommand);
      }
      catch (IOException e) {
         if (CommandLogger.isDebugEnabled(this)) {
            CommandLogger
                  .logDebug(this,
                        "IO error while waiting for a command response (command="
                              + command + ")", e);
         }
         throw e;
      }
   }

   /**
    * Prepares a command before it is sent to the server: sets the command ID
    * and saves the information related to the command to send in the map.
    * @param command The command to send.
    */
   private SentCommand prepareCommandToSend(final ExecutableCommand command)
   {
      final long commandId = nextCommandId();
      command.setCommandId(commandId);
      final SentCommand sentCommand = new SentCommand(command);
      m_sentCommands.put(commandId, sentCommand);
      return sentCommand;
   }

   /**
    * Returns the next command ID. Updates the command ID counter.
    */
   private long nextCommandId()
   {
      return m_nextCommandId++;
   }

   /**
    * Waits for the response after sending a command to the server, then
    * lets the sent command process it.
    * @param sentCommand
    *           Information about the sent command.
    * @throws IOException
    *            If the response has not been received or cannot be used.
    */
   private void waitResponse(final SentCommand sentCommand) throws IOException
   {
      try {
         synchronized (sentCommand) {            
            if (sentCommand.m_responseCommand == null) {
               sentCommand.wait(RESPONSE_WAITING_DELAY);               
            }
         }         
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         CommandLogger.logError(this,
               "Interruption while waiting for a response for command="
                     + sentCommand.m_executableCommand, e);
      }

      if (m_disconnected
            && !sentCommand.m_executableCommand.isDisconnectionExpected()) {
         throwDisconnectionException();
      }

      if (sentCommand.m_responseCommand == null) {
         throw new IOException(
               "Response not received for command="
                     + sentCommand.m_executableCommand + " with id="
                     + sentCommand.m_executableCommand.getCommandId());
      }

      try {
         sentCommand.m_executableCommand.processResponse(
                  sentCommand.m_responseCommand);         
      }
      catch (ClassCastException e) {
         throw new IOException("Received inappropriate response="
               + sentCommand.m_responseCommand + " class="
               + sentCommand.m_responseCommand.getClass() + " for command="
               + sentCommand.m_executableCommand + " with id="
               + sentCommand.m_executableCommand.getCommandId());
      }
   }

   /**
    * Throws an IOException to reflect disconnection of the server from the CIS
    * agent.
    */
   private static void throwDisconnectionException() throws IOException
   {
      throw new IOException("Disconnection of the server");
   }

   /**
    * Simulates a network error of the given type on the client socket.
    * Test purpose only.
    * @param socketErrorType
    *           The simulated network error type.
    * @throws IOException 
    *           As part of the simulated network error.
    */
   void triggerNetworkError_TEST_ONLY(
         final SocketUtil.SocketErrorType socketErrorType) throws IOException
   {
      CommandLogger.logError(this,
            "Simulating IO error " + socketErrorType);
      SocketUtil.triggerNetworkError_TEST_ONLY(
            m_socket, socketErrorType);
   }

   /** Contains information about a command posted to the remote server. */
   private static class SentCommand
   {
      /** The executable command. */
      private ExecutableCommand m_executableCommand;

      /** The response command, or null if the response has not been received. */
      private ResponseCommand m_responseCommand;

      /**
       * Instantiates a new instance, with no response yet.
       */
      private SentCommand(final ExecutableCommand executableCommand)
      {
         m_executableCommand = executableCommand;
         m_responseCommand = null;
      }
   }
}
