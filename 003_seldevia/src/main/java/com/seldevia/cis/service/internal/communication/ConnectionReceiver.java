package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.log.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

/**
 * ConnectionReceiver
 *
 * Responsible for opening a socket on the server, and to receive the incoming connexion from
 * the DFT client. It notifies the listener of each new connection, logs errors occurring
 * with the socket, and cleans all socket connections when the receiver is stopped.
 */
class ConnectionReceiver implements Runnable
{
    /**
     * The listener that must be notified of new connections.
     */
    private final ConnectionListener m_connectionListener;

    /**
     * The socket receiving the incoming client connection
     */
    private final ServerSocket m_serverSocket;

    /**
     * The sockets accepted
     */
    private final Collection<Socket> m_sockets;

    /**
     * Indicates whether the connection receiver has been stopped or not.
     */
    private volatile boolean m_stopped;


    /**
     * Creates a connection receiver.
     *
     * @param port The port to open the socket server on
     * @param connectionListener The listener that must be notified of new connections
     * @exception IOException Signals a problem with the I/O subsystem
     */
    ConnectionReceiver(int port, ConnectionListener connectionListener) throws IOException
    {
        m_connectionListener = connectionListener;
        m_serverSocket = new ServerSocket(port);
        m_stopped = false;
        m_sockets = new ArrayList<Socket>(5);
    }


    /**
     * Starts listening for new connections. This methods starts a new daemon thread and returns.
     */
    public void start()
    {
        Thread connectionReceiverThread = new Thread(this);
        connectionReceiverThread.setName("Connection receiver");
        connectionReceiverThread.setDaemon(true);
        connectionReceiverThread.start();
    }


    public void stop()
    {
        m_stopped = true;
        closeServerSocket();
    }


    /**
     * Waits for connections on the socket server, and notifies the listener object of new incoming connections.
     * If an error occurs and it is not simply a shutdown of the server, an error is logged.
     * When the method is exited, the connection receiver cleans all receiver resources (sockets etc.) and exits.
     */
    public void run()
    {
        //
        // Wait for connections when this thread has not been stopped by the stop method.
        // When an error occurs and the connection receiver is not stopped,
        // the method tries to wait for new connexions.
        //
        while (!m_stopped)
        {
            //
            // Receive a new connection and notify it to the listener when no errors occur
            //
            try
            {
                Socket s = m_serverSocket.accept();
                m_sockets.add(s);
                m_connectionListener.receiveConnection(s.getInputStream(), s.getOutputStream());
            }
            catch (IOException ioe)
            {
                //
                // An IO error has occurred. If the Connection Receiver is stopped, log no error, though because
                // this error probably came from the closing of the socket server.
                // However, if the Connection Receiver is not stopped, try to accept connections again.
                //
                if (!m_stopped)
                {
                    Logger.logError(this, "IO error when receiving a connexion from a remote client", ioe);
                }
            }
        }

        //
        // Close the server socket and now clean all sockets accepted
        //
        close();
    }


    //
    // Private methods
    //

    private void close()
    {
        closeServerSocket();

        //
        // Close all sockets accepted
        //
        for (Socket socket : m_sockets)
        {
            try
            {
                socket.close();
            }
            catch (IOException ioe)
            {
                Logger.logError(this, "IO error when closing a socket", ioe);
            }
        }
        m_sockets.clear();
    }


    private void closeServerSocket()
    {
        //
        // Close the socket server connection if it is not closed yet
        //
        if (!m_serverSocket.isClosed())
        {
            if (Logger.isDebugEnabled(this))
            {
                Logger.logDebug(this, "Connection receiver closing socket server");
            }

            try
            {
                m_serverSocket.close();
            }
            catch (IOException ioe)
            {
                Logger.logError(this, "IO error when closing the socket server", ioe);
            }
        }
    }
}
