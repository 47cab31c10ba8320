package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.log.Logger;
import com.seldevia.cis.service.internal.command.InternalCommand;
import com.seldevia.cis.util.SerializationWrapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.SocketException;

/**
 * CommandReader
 */
class CommandReader implements Runnable
{
    /**
     * The classes a command stream may hold: the project's own and the JDK's, and exceptions, which
     * a response may carry with whatever causes they have. Any other class is rejected before it
     * is created.
     */
    private static final ObjectInputFilter COMMAND_CLASSES =
            ObjectInputFilter.Config.createFilter("com.seldevia.**;java.**;!*");

    /**
     * The client id for the connections opened.
     */
    private final int m_clientId;

    /**
     * The stream of commands received from the remote side.
     */
    private final ObjectInputStream m_stream;

    /**
     * Command receiver
     */
    private final CommandReceiver m_commandReceiver;

    /**
     * Indicates whether the command reader has been stopped or not.
     */
    private volatile boolean m_stopped;


    /**
     * Creates a command reader.
     *
     * @param clientId The client id passed to the command receiver
     * @param inputStream The stream of commands received from the remote server
     * @param commandReceiver The object that will next process commands received
     */
    CommandReader(int clientId, InputStream inputStream, CommandReceiver commandReceiver)
            throws IOException
    {
        m_clientId = clientId;
        m_stream = new ObjectInputStream(inputStream);
        m_stream.setObjectInputFilter(info -> info.serialClass() != null
                && Throwable.class.isAssignableFrom(info.serialClass())
                        ? ObjectInputFilter.Status.ALLOWED : COMMAND_CLASSES.checkInput(info));
        m_commandReceiver = commandReceiver;
        m_stopped = false;
    }


    /**
     * Starts waiting for commands (responses)
     * received on the input stream in a new daemon thread.
     * See run for an overview. If an error occurs while reading commands from the stream,
     * the connection is closed.
     */
    public void start()
    {
        Thread streamReaderThread = new Thread(this);
        streamReaderThread.setName("Stream reader (clientId=" + m_clientId + ")");
        streamReaderThread.setDaemon(true);
        streamReaderThread.start();
    }


    public void stop()
    {
        m_stopped = true;
        close();
    }


    /**
     * Reads commands from the input stream and passes them to the command
     * receiver. When an error occurs while reading commands from the stream,
     * the receiver is notified of the disconnection and the stream reader is stopped.
     * The stream reader task can be stopped as well by setting the m_stopped attribute
     * to true.
     */
    public void run()
    {
        try
        {
            //
            // Read commands from the stream until the stream reader is stopped
            //
            while (!m_stopped)
            {
                InternalCommand command = readCommand(m_stream);
                if (command != null)
                {
                    m_commandReceiver.receiveCommand(m_clientId, command);
                }
            }
        }
        catch (IOException ioe)
        {
            handleCommandReadingException(ioe);
            m_commandReceiver.notifyDisconnection(m_clientId);
        }
        catch (Throwable t)
        {
            Logger.logError(this, "Error when waiting for commands from a remote client (clientId="
                           + m_clientId + ")", t);
            m_commandReceiver.notifyDisconnection(m_clientId);
        }
        finally
        {
            close();
        }
    }


    //
    // Private methods
    //

    /**
     * Reads a command from the input stream.
     * This method prevents the readObject method from returning the
     * SerializationWrapper by returning the wrapped object instead.
     */
    private InternalCommand readCommand(ObjectInputStream commandInputStream) throws IOException
    {
        try
        {
            SerializationWrapper <InternalCommand> wrapper = (SerializationWrapper <InternalCommand>)
                    commandInputStream.readObject();
            return wrapper.getWrappedObject();
        }
        catch (ClassCastException cce)
        {
            handleCommandCreationException(cce);
        }
        catch (ClassNotFoundException cnfe)
        {
            handleCommandCreationException(cnfe);
        }

        return null;
    }


    private void handleCommandReadingException(IOException ioe)
    {
        if (isSocketClosedException(ioe))
        {
            if (Logger.isDebugEnabled(this))
            {
                Logger.logDebug(this, "Socket closed (clientId=" + m_clientId + ")");
            }
        }
        else
        {
            Logger.logError(this, "IO error when receiving a command from a remote client (clientId="
                    + m_clientId + ")", ioe);
        }
    }


    private static boolean isSocketClosedException(IOException ioException)
    {
        // An EOFException means that the remote side has closed the stream.
        if (ioException instanceof EOFException)
        {
            return true;
        }


        // A SocketException means a closed socket only when its message says so;
        // the message depends on the platform.
        if (!(ioException instanceof SocketException))
        {
            return false;
        }


        String exceptionMsg = ioException.getMessage();
        if (exceptionMsg == null)
        {
            return false;
        }

        exceptionMsg = exceptionMsg.toLowerCase();
        return exceptionMsg.indexOf("connection reset") != -1
            || exceptionMsg.indexOf("socket closed") != -1;
    }


    private void handleCommandCreationException(Exception e)
    {
        Logger.logError(this, "Unsupported command", e);
    }

    private void close()
    {
        try
        {
            m_stream.close();
        }
        catch(IOException ioe)
        {
            // Do nothing
        }
    }
}
