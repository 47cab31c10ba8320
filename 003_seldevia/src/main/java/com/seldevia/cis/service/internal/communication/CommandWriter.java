package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.InternalCommand;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * CommandWriter
 */
class CommandWriter
{
    /**
     * The stream of commands sent to the remote side.
     *
     * Note that ObjectOutputStream caches the objects written to it,
     * so modifying commands to be written won't work if they were sent before.
     */
    private final ObjectOutputStream m_stream;

    /**
     * Command version to set into all commands sent
     */
    private int m_commandVersion;


    /**
     * Creates a command writer.
     *
     * @param outputStream The stream of commands sent to the remote side
     * @exception IOException Signals a problem with the I/O subsystem
     */
    CommandWriter(OutputStream outputStream) throws IOException
    {
        //
        // The constructor of the ObjectOutputStream writes the stream header,
        // and the constructor of the remote ObjectInputStream blocks until it has read it.
        // If both sides created their ObjectInputStream first, neither would ever
        // write its header and both would wait forever; see CommandStreams for the
        // creation order on each side.
        //
        m_stream = new ObjectOutputStream(outputStream);

        m_commandVersion = 1;       //initial version (versions start in 1)
    }


    public void setCommandVersion(int commandVersion)
    {
        //command versions start at 1
        assert commandVersion > 0;

        m_commandVersion = commandVersion;
    }


    /**
     * Writes an internal command to the remote side.
     * Automatically sets the command version before sending the command.
     * The command is wrapped into a SerializationWrapper object before being written.
     * This method is not synchronized: only one thread at a time may write a command,
     * so callers must synchronize the calls themselves.
     *
     * @param command The command to be sent
     * @exception IOException Signals a problem with the I/O subsystem
     */
    public void write(InternalCommand command) throws IOException
    {
        command.setCommandVersion(m_commandVersion);
        m_stream.writeObject(command.getSerializationWrapper());
    }


    /**
     * Close this command writer and release any system resources associated with it.
     *
     * @exception IOException Signals a problem with the I/O subsystem
     */
    public void close() throws IOException
    {
        m_stream.close();
    }
}
