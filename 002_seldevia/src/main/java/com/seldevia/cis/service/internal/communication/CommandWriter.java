package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Used to send commands to be executed over a stream.
 */
class CommandWriter
{

// constructor ---------------------------------------------------------------

   CommandWriter(OutputStream stream) throws IOException
   {
      // Creating the ObjectOutputStream writes the serialization header at once, so this can throw
      // and the peer can then open its ObjectInputStream.
      m_stream = new ObjectOutputStream(stream);
      m_commandVersion = 1;
      ReleasableResourceMonitor.resourceTaken(this);
   }
   
// public methods ------------------------------------------------------------

   public void setCommandVersion(int commandVersion)
   {
      // The assert is checked only when assertions are enabled; otherwise a zero or negative
      // version is stored as given.
      assert commandVersion > 0;
      m_commandVersion = commandVersion;
   }

   /**
    * Writes the given command to the stream.
    *
    * @param command The command to be sent.
    *
    * @throws IOException Thrown in case of an I/O error.
    */
   public void write(InternalCommand command) throws IOException
   {
      // The version is stamped just before sending, so a setCommandVersion call affects only
      // commands written after it.
      command.setCommandVersion(m_commandVersion);
      m_stream.writeObject(command.getSerializationWrapper());
      m_stream.reset();
   }

   /**
    * Closes the writer.
    */
   public void close()
   {
      // Released before closing, so the monitor stops tracking this writer even if the close
      // fails; that IOException is ignored.
      ReleasableResourceMonitor.resourceReleased(this);

      try
      {
         m_stream.close();
      }
      catch (IOException ex)
      {
         // nothing to do
      }
   }

// private data --------------------------------------------------------------

   private final ObjectOutputStream m_stream;
   private int m_commandVersion;

}
