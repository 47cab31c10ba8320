package com.seldevia.cis.service.jmx;

/**
 * CIS server MBean interface.
 */
public interface CISServerMBeanMBean {
    /**
     * Stop the CIS server.
     *
     * @return the status of the server after the stop request
     */
    String stop();

    /**
     * Return the server status.
     *
     * @return the server status defined in {@link com.seldevia.cis.service.server.CISServerStatus}.
     */
    String getStatus();
}
