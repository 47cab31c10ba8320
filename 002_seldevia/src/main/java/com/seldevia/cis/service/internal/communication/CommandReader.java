package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.SocketException;
import java.util.Locale;

/**
 * Command reading thread: reads commands from a remote agent. This class can
 * only be used by a single thread.
 */
class CommandReader implements Runnable
{
   /**
    * The classes a command stream may hold: the project's own and the JDK's, and exceptions, which
    * a classification result carries with whatever causes they have. Any other class is rejected
    * before it is created.
    */
   private static final ObjectInputFilter COMMAND_CLASSES =
         ObjectInputFilter.Config.createFilter("com.seldevia.**;java.**;!*");

   private final int m_clientId;

   private final ObjectInputStream m_stream;

   private final CommandReceiver m_commandReceiver;

   /**
    * <code>volatile</code> because it is set by another thread to stop the
    * reading loop.
    */
   private volatile boolean m_stopped;

   /**
    * Reads objects from socket and sends them into the processing queue.
    * @param clientId
    *           The client id, or -1 if remote clients do not have to be
    *           managed by the server.
    * @param inputStream
    *           The stream to use to read incoming objects.
    * @param processingQueue
    *           The object receiver where this reader will post objects just
    *           after they are read.
    */
   CommandReader(final int clientId, final InputStream inputStream,
         final CommandReceiver processingQueue) throws IOException
   {
      m_clientId = clientId;
      m_stream = new ObjectInputStream(inputStream);
      m_stream.setObjectInputFilter(info -> info.serialClass() != null
            && Throwable.class.isAssignableFrom(info.serialClass())
                  ? ObjectInputFilter.Status.ALLOWED : COMMAND_CLASSES.checkInput(info));
      m_commandReceiver = processingQueue;
      m_stopped = false;

      ReleasableResourceMonitor.resourceTaken(this);
   }

   /** Starts the reading thread. */
   public void start()
   {
      // The stream reader is a daemon thread.
      final Thread streamReaderThread = new Thread(this);
      streamReaderThread.setName("Stream reader (clientId=" + m_clientId + ")");
      streamReaderThread.setDaemon(true);
      streamReaderThread.start();
   }

   /**
    * Notifies the command reader thread that it is stopped. This method does
    * not interrupt the reader: the current reading may still be in progress.
    */
   public void stop()
   {
      m_stopped = true;
      // Close the stream to enable the non interruptible socket read from the
      // stream to throw an exception.
      close();
   }

   /**
    * Reads commands from the socket and passes them to the processing queue.
    */
   public void run()
   {
      ReleasableResourceMonitor.resourceTaken(Thread.currentThread(), new Object[]{this});
      try {
         while (!m_stopped) {
            final InternalCommand command = readCommand(m_stream);
            if (command != null) {
               m_commandReceiver.receiveCommand(m_clientId, command);
            }
         }
      }
      catch (IOException e) {
         handleCommandReadingException(e);
         m_commandReceiver.notifyDisconnection(m_clientId);
      }
      catch (Throwable t) {
         CommandLogger.logError(this,
               "Error when waiting for commands from a remote client"
                     + " (clientId=" + m_clientId + ")", t);
         m_commandReceiver.notifyDisconnection(m_clientId);
      }
      finally {
         close();
         ReleasableResourceMonitor.resourceReleased(Thread.currentThread());
      }
   }

   /**
    * Read a command from the input stream, or return null if the command was
    * null or was not supported. This method may only be called by a single
    * thread.
    */
   private InternalCommand readCommand(final ObjectInputStream commandInputStream)
         throws IOException
   {
      try {
         final SerializationWrapper<InternalCommand> wrappedCommand = (SerializationWrapper<InternalCommand>) commandInputStream
               .readObject();
         return wrappedCommand.getWrappedObject();
      }
      catch (ClassCastException e) {
         handleCommandCreationException(e);
      }
      catch (ClassNotFoundException e) {
         handleCommandCreationException(e);
      }
      return null;
   }

   /**
    * Handles an IOException on socket read.
    * @param ioe The exception to handle.
    */
   private void handleCommandReadingException(final IOException ioe)
   {
      if (isSocketClosedException(ioe)) {
         if (CommandLogger.isDebugEnabled(this)) {
            CommandLogger.logDebug(this,
                  "Socket closed (clientId=" + m_clientId + ")");
         }
      }
      else {
         CommandLogger.logError(
               this, "IO error when receiving a command from a remote client"
                     + " (clientId=" + m_clientId + ")", ioe);
      }
   }

   /**
    * Evaluates if an IO exception is due to a closed socket or not.
    * WARNING: Need to be kept up-to-date with native socket implementations.
    * 
    * @param ioException
    *           Any IO exception.
    * @return true if the IO exception is due to a closed socket.
    */
   private static boolean isSocketClosedException(
         final IOException ioException)
   {
      if (ioException instanceof EOFException) {
         return true;
      }
      if (!(ioException instanceof SocketException)) {
         return false;
      }
      // Analyze the message of a SocketException
      String exceptionMsg = ioException.getMessage();
      if (exceptionMsg == null) {
         return false;
      }
      exceptionMsg = exceptionMsg.toLowerCase(Locale.ENGLISH);
      return exceptionMsg.contains("connection reset")
            || exceptionMsg.contains("socket closed");
   }

   /**
    * Handles an exception on command creation.
    * @param e The exception to handle.
    */
   private void handleCommandCreationException(final Exception e)
   {
      CommandLogger.logError(this, "Unsupported command", e);
   }

   private void close()
   {
      ReleasableResourceMonitor.resourceReleased(this);

      try {
         m_stream.close();
      }
      catch (IOException e) {
         // The stream cannot be closed anymore. No additional action to
         // perform.
      }
   }
}
