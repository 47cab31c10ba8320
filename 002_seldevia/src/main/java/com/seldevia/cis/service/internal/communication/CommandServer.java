package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.AcknowledgementResponse;
import com.seldevia.cis.service.internal.command.CommandProcessor;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.service.internal.command.ResponseCommand;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.shared.util.SocketUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Object to be used to process command requests typically coming from multiple
 * remote clients.
 */
public class CommandServer implements
   ConnectionListener, CommandReceiver, NegotiatedVersionListener
{
   /**
    * Server state.
    * <ul>
    * <li>NOTSTARTED: The port is not listening. No incoming connexions are
    * accepted.</li>
    * <li>STARTED: The port is listening, and ready for incoming connexions.</li>
    * <li>STOPPED: The command receiver has been stopped and will not handle
    * connexions anymore.</li>
    * </ul>
    */
   private enum CommandServerState
   {
      /** The command server is not started. */
      NOTSTARTED,
      
      /** The command server is started. */
      STARTED,
      
      /** The command server is stopped. */
      STOPPED
   }

   /** Maximum number of attempts to send a command response. */
   private static final int MAX_COMMAND_RESPONSE_ATTEMPTS = 3;
   
   /** Delay before a retry to send a command response, in ms.  */
   private static final long ERROR_RETRY_DELAY = 1000L;

   /** The port to use for incoming connexions. */
   private final int m_port;
   
   private CommandProcessor m_commandProcessor;

   private ConnectionReceiver m_connectionReceiver;

   private final Map<Integer, CommandStreams> m_commandStreams;

   /** The next client id to use, incremented for each new client. */
   private int m_nextClientId;
   
   /** The current client connection id. */
   private int m_currentClientId;      
   
   /** The server state. */
   private CommandServerState m_state;
   
   /** Test purpose only. */
   private boolean m_networkErrorTriggeredForTest;
   
   /** Test purpose only. The simulated type of network error. */
   private SocketUtil.SocketErrorType m_socketErrorTypeBeforeResponse;
   
   /**
    * Builds a new command receiver that is able to manage incoming and outgoing
    * connexions.
    * @param port
    *           The port used for incoming connexions.
    * @param commandProcessor
    *           The command processor called to process the commands received
    *           from the remote clients.
    */
   public CommandServer(final int port,
         final CommandProcessor commandProcessor)
   {
      m_port = port;
      setCommandProcessor(commandProcessor);
      m_connectionReceiver = null;
      m_commandStreams = new HashMap<Integer, CommandStreams>(10);
      m_nextClientId = 0;
      m_currentClientId = -1;
      m_state = CommandServerState.NOTSTARTED;
      
      ReleasableResourceMonitor.resourceTaken(this);
   }

   /**
    * Sets the command processor.
    * @param commandProcessor
    *           The command processor to call when receiving a command.
    */
   public synchronized void setCommandProcessor(final CommandProcessor commandProcessor)
   {
      m_commandProcessor = commandProcessor;
      m_commandProcessor.setNegotiatedVersionListener(this);
   }

   /**
    * Starts the listening process.
    * @exception IOException if connexion receiver can't be instantiated.
    *  
    */
   public synchronized void start() throws IOException
   {
      assert (m_state != CommandServerState.STARTED);
 
      System.out.println(
          "CIS server starts listening on port " + m_port + ", " + new Date());
      Logger.logInfo(this, "CIS server starts listening on port " + m_port);
      try {
         // Initializes the connection receiver: the server socket is opened.
         m_connectionReceiver = new ConnectionReceiver(m_port, this);
      }
      catch (IOException e) {
         Logger.logError(this, "IO error when initializing the command server", e);
         throw e;
      }

      m_state = CommandServerState.STARTED;
      
      // Listen for incoming connexions.
      m_connectionReceiver.start();

      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Command server started");
      }
   }

   /**
    * Stops the command server for good. The connexion receiver and the
    * connexions are closed.
    */
   public synchronized void stop() 
   {
      assert (m_state != CommandServerState.STOPPED);

      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Command server stopping");
      }
      ReleasableResourceMonitor.resourceReleased(this);
      
      m_state = CommandServerState.STOPPED;      
      if (m_connectionReceiver != null) {
         m_connectionReceiver.stop();
      }
      for (CommandStreams commandStreams : m_commandStreams.values()) {
         commandStreams.stop();
      }

      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Command server stopped");
      }
   }

   /**
    * Initializes the communication channel for a new client connexion:
    * creates command readers/writers using the given streams, and registers
    * the client connexion. This method is the <code>ConnectionListener</code>
    * 'listener'.
    * @param inputStream
    *           The remote client input stream.
    * @param outputStream
    *           The remote client output stream.
    */
   public synchronized void receiveConnection(final InputStream inputStream,
         final OutputStream outputStream)
   {
      if (m_state != CommandServerState.STARTED) {
         Logger.logWarn(this, "Connexion received by command server"
               + " in state " + m_state
               + ". Ignoring.");
         return;
      }

      final int clientId = m_nextClientId++;

      if (Logger.isInfoEnabled(this)) {
         Logger.logInfo(this, "Connexion received (clientId=" + clientId + ")");
      }

      // Initializes the command streams.
      try {
         CommandStreams commandStreams = new CommandStreams(clientId,
               inputStream, outputStream, this, true);

         m_commandStreams.put(clientId, commandStreams);

         // Starts reading commands from this client.
         commandStreams.start();
      }
      catch (IOException e) {
         Logger.logError(this, "IO error when opening a new remote client"
               + " connexion", e);
         try {
            inputStream.close();
            outputStream.close();
         }
         catch (IOException ioe) {
            Logger.logError(this, "IO error when closing a remote client"
                  + " connexion", ioe);
         }
      }
   }

   /**
    * Handles commands received from a remote client.
    * @param clientId
    *           The command receiver which sent the command.
    * @param command
    *           The received command.
    */
   public synchronized void receiveCommand(final int clientId, final InternalCommand command)
   {
      if (m_state != CommandServerState.STARTED) {
         Logger.logWarn(this, "Command received by command server"
               + " in state " + m_state
               + ". Ignoring.");
         return;
      }
      
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Command received (clientId=" + clientId
               + ", command=" + command + ", id=" + command.getCommandId() + ")");
      }
      
      if (command.getCommandVersion() > 2) {
         Logger.logError(this, "Ignoring command with unsupported version"
               + " (clientId=" + clientId + ", command=" + command + ", id="
               + command.getCommandId() + ")");
         return;
      }

      // Otherwise, processes the command and sends the response, if needed.
      m_currentClientId = clientId;
      
      final ExecutableCommand executableCommand = (ExecutableCommand) command;

      if (executableCommand.isResultReturned()) {
         ResponseCommand responseCommand = executableCommand.process(m_commandProcessor);
         sendResponse(clientId, responseCommand);
      }
      else {
         sendResponse(clientId, new AcknowledgementResponse(executableCommand.getCommandId()));
         executableCommand.process(m_commandProcessor);
      }
   }
   
   /** Handles the deconnection notification for client <code>clientId</code>. */
   public synchronized void notifyDisconnection(final int clientId)
   {
      if (Logger.isInfoEnabled(this)) {
         Logger.logInfo(this, "Client disconnected (clientId=" +clientId + ")");
      }

      disconnectClient(clientId);
   }

   /**
    * Sets the previously negotiated command version.
    * @param negotiatedVersion The negotiated version.
    */
   public synchronized void setNegotiatedVersion(int negotiatedVersion)
   {
      if (Logger.isInfoEnabled(this)
            && (negotiatedVersion < 2)) {
         Logger.logInfo(this, "Downgrading command version from "
               + 2 + " to " + negotiatedVersion
               + " with client id=" + m_currentClientId);
      }
      
      m_commandStreams.get(m_currentClientId).getCommandWriter().
         setCommandVersion(negotiatedVersion);
   }
   
   /**
    * Send the response to the client.
    * 
    * @param clientId The client whose response is sent.
    * @param responseCommand The response command sent.
    */
   private void sendResponse(
         final int clientId, final ResponseCommand responseCommand)
   {
      try {
         simulateNetworkErrorIfRequired_TEST_ONLY();
         if (Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "Sending response (clientId=" + clientId
                  + ", response=" + responseCommand + ", id=" + responseCommand.getCommandId() + ")");
         }
         final CommandWriter commandWriter = m_commandStreams.get(clientId)
               .getCommandWriter();
         sendResponse(responseCommand, commandWriter);
      }
      catch (IOException e) {
         Logger.logError(this,
               "IO error while sending a command response ("
                     + responseCommand + ")", e);
         disconnectClient(clientId);
      }
   }
   
   /**
    * Sends a command response to a CIS client.
    * @param responseCommand
    *           The command response to send.
    * @param commandWriter The stream to use to write a response.
    * @exception IOException if an error occurs when sending a response.
    */
   private void sendResponse(final ResponseCommand responseCommand, 
         final CommandWriter commandWriter) throws IOException
   {
      IOException responseException;
      int attemptCount = 0;
      do {
         attemptCount++;
         try {
            commandWriter.write(responseCommand);
            // Response successfully sent.
            return;
         }
         catch (IOException e) {
            if (Logger.isDebugEnabled(this)) {
               Logger.logDebug(this, "Error while sending a response (response="
                     + responseCommand + ", attempt=" + attemptCount + ")", e);
            }
            responseException = e;
         }
         
         if (attemptCount < MAX_COMMAND_RESPONSE_ATTEMPTS) {
            if (Logger.isDebugEnabled(this)) {
               Logger.logDebug(this, "Waiting before next attempt"
                     + " to send response (response="
                     + responseCommand + ", attempt=" + attemptCount + ")");
            }
            // Small pause before the next retry.
            try {
               Thread.sleep(ERROR_RETRY_DELAY);
            }
            catch (InterruptedException e) {
               throw new IOException("Interrupted while waiting before next"
                     + " attempt to send response (response=" + responseCommand
                     + ", attempt=" + attemptCount + ")"
                     + "(responseException=" + responseException.getMessage() + ")", e);
            }
         }
      } while (attemptCount < MAX_COMMAND_RESPONSE_ATTEMPTS);
      
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "No more attempt to send"
               + " response (response=" + responseCommand + ", attempt=" 
               + attemptCount + ")"); 
      }
      throw responseException;
   }
   
   /** Disconnects the client <code>clientId</code>. */
   private void disconnectClient(final int clientId)
   {
      if (Logger.isInfoEnabled(this)) {
         Logger.logInfo(this, "Disconnecting client (clientId="+clientId+")");
      }

      m_commandStreams.get(clientId).stop();
      m_commandStreams.remove(clientId);
   }
   
   /**
    * Schedules a simulated network error for the currently connected client,
    * to occur before the next response is sent. Test purpose.
    * @param socketErrorType
    *           Specifies which kind of error to use as a simulated network error.
    */
   synchronized void triggerNetworkErrorBeforeResponse_TEST_ONLY(
         final SocketUtil.SocketErrorType socketErrorType) throws IOException
   {
      Logger.logError(this, "Scheduling simulated IO error "
            + socketErrorType);
      m_networkErrorTriggeredForTest = true;
      m_socketErrorTypeBeforeResponse = socketErrorType;
   }
   
   /**
    * Simulates a network error according to the socket error type set by
    * <code>triggerNetworkErrorBeforeResponse_TEST_ONLY()</code>, if required.
    * Test purpose.
    * @throws IOException 
    *           As part of the simulated network error.
    */
   private void simulateNetworkErrorIfRequired_TEST_ONLY() throws IOException
   {
      if (m_networkErrorTriggeredForTest
            && m_socketErrorTypeBeforeResponse != null) {
         SocketUtil.SocketErrorType socketErrorType = m_socketErrorTypeBeforeResponse;
         Logger.logError(this,
               "Simulating IO error " + socketErrorType);
         m_networkErrorTriggeredForTest = false;
         m_socketErrorTypeBeforeResponse = null;
         m_connectionReceiver.triggerNetworkError_TEST_ONLY(socketErrorType);
      }
   }
}
