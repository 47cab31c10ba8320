package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.monitor.ReleasableResourceMonitor;
import com.seldevia.cis.shared.util.SocketUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Listens on a <code>ServerSocket</code> for incoming connections from CIS client. Once a
 * <code>Socket</code> is created, it notifies the <code>ConnectionListener</code>.
 */
class ConnectionReceiver implements Runnable
{

// constructor ---------------------------------------------------------------

   /**
    * Creates a new connection receiver listening on TCP port <code>port</code>.
    *
    * @param port The TCP port to listen to.
    * @param connectionListener The listener to notify when a connection is received.
    *
    * @throws IOException Thrown if a <code>ServerSocket</code> cannot be created on port <code>port</code>
    * after <code>MAX_SERVER_SOCKET_CREATION_ATTEMPTS</code> attemps, or in case of another I/O error.
    */
   ConnectionReceiver(int port, ConnectionListener connectionListener) throws IOException
   {
      m_connectionListener = connectionListener;
      m_serverSocket = createServerSocket(port);
      m_stopped = false;
      // This is only an initial capacity; the list grows with every accepted socket.
      m_sockets = new ArrayList<Socket>(MAX_SERVER_SOCKET_CREATION_ATTEMPTS);

      ReleasableResourceMonitor.resourceTaken(this);
   }

// public methods ------------------------------------------------------------

   /**
    * Starts the sockets listener. Note: it is daemon.
    */
   public void start()
   {
      Thread connectionReceiverThread = new Thread(this);
      connectionReceiverThread.setName("Connection receiver");
      connectionReceiverThread.setDaemon(true);
      connectionReceiverThread.start();
   }

   /**
    * Stops the sockets listener.
    */
   public void stop()
   {
      ReleasableResourceMonitor.resourceReleased(this);

      // Set before closing the server socket, so that run() treats the IOException from the
      // interrupted accept() as a stop and exits instead of logging an error.
      m_stopped = true;
      closeServerSocket();
   }

   /**
    * @see Runnable#run()
    */
   public void run()
   {
      // Registers the receiver thread; the finally block below releases it on every exit path.
      ReleasableResourceMonitor.resourceTaken(Thread.currentThread(), this);

      try
      {
         for (;;)
         {
            if (m_stopped)
            {
               break;
            }

            try
            {
               Socket s = m_serverSocket.accept();
               m_sockets.add(s);
               // The listener runs on this thread, so no further connection is accepted until it
               // returns.
               m_connectionListener.receiveConnection(s.getInputStream(), s.getOutputStream());
            }
            catch (IOException e)
            {
               if (m_stopped)
               {
                  break;
               }
               else
               {
                  // Any other I/O error is logged and the loop keeps accepting.
                  Logger.logError(this, "IO error when receiving a connexion from a remote client", e);
               }
            }
            
            
         }
         
         // Reached only after a stop: the server socket is closed again (a no-op if already
         // closed) and every accepted socket is closed.
         close();  
      }
      catch (Throwable t)
      {
         Logger.logError(this, "Uncaught exception in ConnectionReceiver.", t);
      }
      finally
      {
         ReleasableResourceMonitor.resourceReleased(Thread.currentThread());
      }
   }

// private data --------------------------------------------------------------

   private static final int MAX_SERVER_SOCKET_CREATION_ATTEMPTS = 5;

   /**
    * The delay is in milliseconds: with 5 attempts and a wait after each failure, the method gives
    * up after about 25 seconds.
    */
   private static final long SERVER_SOCKET_CREATION_FAILED_DELAY = 5000;

   private final ConnectionListener m_connectionListener;
   private final ServerSocket m_serverSocket;
   private volatile boolean m_stopped;
   private final Collection<Socket> m_sockets;

// private static methods ----------------------------------------------------

   /**
    * Tries to create a <code>ServerSocket</code> on TCP port <code>port</code>, waiting
    * <code>SERVER_SOCKET_CREATION_FAILED_DELAY</code> milliseconds before retrying if a
    * <code>BindException</code> is thrown. The method tries to create a server socket at most
    * <code>MAX_SERVER_SOCKET_CREATION_ATTEMPTS</code> times.
    *
    * @param port The TCP port to listen to.
    *
    * @return The server socket that has been created.
    *
    * @throws BindException Thrown if an I/O error occurred after <code>MAX_SERVER_SOCKET_CREATION_ATTEMPTS</code>.
    * times.
    * @throws IOException Thrown in case of an I/O error.
    */
   private static ServerSocket createServerSocket(int port) throws IOException
   {
      BindException bindException = null;
      int attemptCount = 0;

      // Only BindException is retried; any other IOException from the constructor propagates at
      // once.
      while (attemptCount < MAX_SERVER_SOCKET_CREATION_ATTEMPTS)
      {
         try
         {
            return new ServerSocket(port);
         }
         catch (BindException ex)
         {
            if (bindException == null)
            {
               bindException = ex;
            }
         }

         // Waiting on the class monitor acts as an interruptible sleep between attempts.
         synchronized (ConnectionReceiver.class)
         {
            try
            {
               ConnectionReceiver.class.wait(SERVER_SOCKET_CREATION_FAILED_DELAY);
            }
            catch (InterruptedException ex)
            {
               // An interrupt aborts the retries and is reported as an IOException.
               throw new IOException(ex);
            }

            ++attemptCount;
         }
      }

      // This is never null, because the loop ends only after failing attempts, each of which set
      // or kept a BindException. The first BindException is the one thrown.
      throw bindException;
   }

// private methods -----------------------------------------------------------

   /**
    * Closes the listener and the sockets it has created.
    */
   private void close()
   {
      closeServerSocket();

      for (Socket s : m_sockets)
      {
         try
         {
            s.close();
         }
         catch (IOException e)
         {
            Logger.logError(this, "IO error when closing a socket", e);
         }
      }

      m_sockets.clear();
   }

   private void closeServerSocket()
   {
      // This check keeps the close from being repeated and logged twice when stop() and close()
      // both run.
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
         catch (IOException e)
         {
            Logger.logError(this, "IO error when closing the socket server", e);
         }
      }
   }
   
   /**
    * For tests only, this forces the given network error on every accepted socket.
    */
   void triggerNetworkError_TEST_ONLY(SocketUtil.SocketErrorType socketErrorType)
       throws IOException {
         
       for (Socket s : m_sockets)
       {
           SocketUtil.triggerNetworkError_TEST_ONLY(s, socketErrorType);
       }
       
   }
}
