/*
 * Stand-in for the entity-extraction server's client library: the connection to the server.
 */
package com.temis.luxid.annotation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.ConnectException;
import java.rmi.RemoteException;

import com.temis.server.ServerException;

/**
 * Connects to an annotation server. The server is reached through its Vinci naming service, on the
 * port of the setting vns.port.
 */
public final class AnnotationServerProvider
{
    private static final int CONNECT_TIMEOUT = 10000;

    private AnnotationServerProvider()
    {
    }

    /**
     * Connects to the annotation server of the given host.
     *
     * @param host the host of the server
     * @return the connected server
     * @throws RemoteException if nothing answers on the host
     * @throws ServerException if the server's settings cannot be read
     */
    public static AnnotationServer connect(String host) throws RemoteException, ServerException
    {
        final int vnsPort;
        try {
            vnsPort = AnnotationServerSettings.getVNSPort();
        } catch (RuntimeException e) {
            throw new ServerException("Cannot read the annotation server settings", e);
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, vnsPort), CONNECT_TIMEOUT);
        } catch (IOException e) {
            throw new ConnectException("Connection refused to host: " + host + ":" + vnsPort, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing more to do with this socket
            }
        }
        return new AnnotationServer(host, vnsPort);
    }
}
