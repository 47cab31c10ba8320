package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A container for command readers and writers..
 */
class CommandStreams
{
   private final CommandReader m_commandReader;

   private final CommandWriter m_commandWriter;

   /**
    * Instantiates a new instance.
    * @param clientId
    *           The client id.
    * @param inputStream
    *           The input stream to pass to the command reader.
    * @param outputStream
    *           The output stream to pass to the command writer.
    * @param commandReceiver
    *           The command receiver to call when a command is received. The
    *           command receiver to use for responses is the same object.
    * @param createReaderFirst
    *           Forces the command reader to be created before the command
    *           writer.
    */
   CommandStreams(final int clientId, final InputStream inputStream,
         final OutputStream outputStream,
         final CommandReceiver commandReceiver,
         final boolean createReaderFirst)
   throws IOException
   {
      // The order is important: opening both the stream and the command
      // writer and reader on the client side must be done in the same
      // order to avoid deadlocks.
      if (createReaderFirst) {
         m_commandReader = new CommandReader(clientId, inputStream, commandReceiver);
         boolean writerCreated = false;
         try {
            m_commandWriter = new CommandWriter(outputStream);
            writerCreated = true;
         }
         finally {
            if (!writerCreated) {
               m_commandReader.stop();
            }
         }
      }
      else {
         m_commandWriter = new CommandWriter(outputStream);
         boolean readerCreated = false;
         try {
            m_commandReader = new CommandReader(clientId, inputStream, commandReceiver);
            readerCreated = true;
         }
         finally {
            if (!readerCreated) {
               m_commandWriter.close();
            }
         }
      }

      ReleasableResourceMonitor.resourceTaken(this);
   }

   /** Starts the reading thread. */
   public void start()
   {
      getCommandReader().start();
   }
   
   public void stop()
   {
      ReleasableResourceMonitor.resourceReleased(this);
      getCommandReader().stop();
      getCommandWriter().close();
   }

   /**
    * Returns the command reader.
    * @return The command reader.
    */
   public CommandReader getCommandReader()
   {
      return m_commandReader;
   }

   /**
    * Returns the command writer.
    * @return The command writer.
    */
   public CommandWriter getCommandWriter()
   {
      return m_commandWriter;
   }
}
