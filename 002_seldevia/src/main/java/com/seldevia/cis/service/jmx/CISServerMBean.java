/*
 * Adapts a CISServer to the JMX standard-MBean interface: stop() asks the server to stop and then
 * returns the name of the status read right afterwards, and getStatus() returns the name of the
 * current status.
 */
package com.seldevia.cis.service.jmx;

import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerStatus;

/**
 * CIS server MBean implementation.
 */
public class CISServerMBean implements CISServerMBeanMBean {
    private final CISServer m_server;

    /**
     * Constructor.
     *
     * @param server non null server.
     */
    public CISServerMBean(CISServer server) {
        assert server != null;

        m_server = server;
    }

	public String stop() {
        m_server.stop();
        return getStatus();
    }

    public String getStatus() {
        CISServerStatus status = m_server.status();

        return status.getName();
    }
}
