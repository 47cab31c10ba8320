package com.seldevia.ci.imp.communication;

import com.seldevia.ci.CiException;
import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.service.server.CISClient;
import com.seldevia.cis.shared.log.Logger;

import java.io.IOException;

/**
 * Sends commands to one CIS server. The connection is opened on the first command and kept until
 * release(); the manager can be used again afterwards. A command that fails with an I/O error
 * (broken connection, server restarted) is sent once more on a fresh connection.
 */
public class CISClientManager
{
    private final String m_host;
    private final int m_port;
    private CISClient m_client;

    /**
     * Does not connect.
     * @param host CIS server host
     * @param port CIS server port
     */
    public CISClientManager(String host, int port)
    {
        m_host = host;
        m_port = port;
    }

    /**
     * Sends a command to the CIS server, connecting if needed.
     * @param command the command
     * @throws CiException if the command cannot be sent, even on a fresh connection
     */
    public synchronized void sendCommand(Command command) throws CiException
    {
        try
        {
            try
            {
                getClient().sendCommand(command);
            }
            catch (IOException e)
            {
                Logger.logWarn(this, "Communication error with CIS server " + m_host + ":" + m_port
                        + ", retrying on a new connection: " + e);
                release();
                getClient().sendCommand(command);
            }
        }
        catch (IOException e)
        {
            release();
            throw new CiException(e);
        }
    }

    /**
     * Closes the connection, if any.
     */
    public synchronized void release()
    {
        if (m_client != null)
        {
            m_client.stop();
            m_client = null;
        }
    }

    private CISClient getClient() throws IOException
    {
        if (m_client == null)
        {
            CISClient client = new CISClient(m_host, m_port);
            try
            {
                client.start();
            }
            catch (IOException e)
            {
                client.stop();
                throw e;
            }
            m_client = client;
        }
        return m_client;
    }
}
