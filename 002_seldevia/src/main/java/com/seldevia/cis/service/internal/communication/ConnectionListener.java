package com.seldevia.cis.service.internal.communication;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Used by the <code>ConnectionReceiver</code> to signal that it has established a connection with a CIS
 * client.
 */
interface ConnectionListener
{
   /**
    * Notifies the listener that a remote client has established a connection.
    *
    * @param is The stream from the client to the server.
    * @param os The stream from the server to the client.
    */
   void receiveConnection(InputStream is, OutputStream os);
}
