package com.seldevia.cis.service.internal.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The CommandStreams class contains the command reader and writer required
 * to process commands.
 */
class CommandStreams
{
    /**
     * The command reader is responsible for reading the commands received.
     */
    private final CommandReader m_commandReader;

    /**
     * The command writer is responsible for writing commands to send in serialized form.
     */
    private final CommandWriter m_commandWriter;


    /**
     * Creates command streams.
     *
     * A deadlock can occur if the command streams are not created
     * in the right order on the client and server side.
     * See the CommandWriter constructor for details.
     *
     * @param clientId The id of the client that will be received by the command receiver when receiving commands
     * @param inputStream The stream of commands received from the remote side
     * @param outputStream The stream of commands to send to the remote side
     * @param commandReceiver The object that will next process commands received
     * @param createReaderFirst True if the reader must be created first, and then the writer.
     * The server creates the reader before the writer,
     * while the client creates the writer before the reader. This avoids a dead lock
     * that occurs if both sides create the reader before the writer.
     * @exception IOException Signals a problem with the I/O subsystem
     */
    CommandStreams(int clientId, InputStream inputStream, OutputStream outputStream,
                   CommandReceiver commandReceiver, boolean createReaderFirst)
        throws IOException
    {
        if (createReaderFirst)
        {
            //
            // Create the reader and writer in the normal order
            //
            m_commandReader = new CommandReader(clientId, inputStream, commandReceiver);
            m_commandWriter = new CommandWriter(outputStream);
        }
        else
        {
            //
            // Create the reader and writer in reverse order
            //
            m_commandWriter = new CommandWriter(outputStream);
            m_commandReader = new CommandReader(clientId, inputStream, commandReceiver);
        }
    }


    public void start()
    {
        getCommandReader().start();
    }


    public void stop()
    {
        getCommandReader().stop();

        try
        {
            getCommandWriter().close();
        }
        catch (IOException ioe)
        {
            // Do nothing
        }
    }


    public CommandReader getCommandReader()
    {
        return m_commandReader;
    }


    public CommandWriter getCommandWriter()
    {
        return m_commandWriter;
    }
}
