package com.seldevia.ci.imp;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A host name and a port, parsed from the "host[:port]" form in which the CI configuration holds
 * the CIS server addresses.
 */
public class HostPort
{
    private final String m_host;
    private final int m_port;

    private HostPort(String host, int port)
    {
        m_host = host;
        m_port = port;
    }

    /**
     * Parses "host" or "host:port".
     * @param hostWithPort the text to parse
     * @param defaultPort the port used when the text gives none
     * @throws URISyntaxException if the text is not a host with an optional port
     */
    public static HostPort parseHostPort(String hostWithPort, int defaultPort) throws URISyntaxException
    {
        if (hostWithPort == null)
        {
            throw new URISyntaxException("null", "No host");
        }
        URI uri = new URI("cis://" + hostWithPort.trim());
        String host = uri.getHost();
        if (host == null || uri.getPath().length() != 0 || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null)
        {
            throw new URISyntaxException(hostWithPort, "Not a host with an optional port");
        }
        int port = uri.getPort();
        return new HostPort(host, port == -1 ? defaultPort : port);
    }

    public String getHost()
    {
        return m_host;
    }

    public int getPort()
    {
        return m_port;
    }
}
