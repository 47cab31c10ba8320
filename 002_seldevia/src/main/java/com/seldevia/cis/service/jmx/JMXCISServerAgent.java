/*
 * Runs a JMX agent that lets remote clients manage a CIS server over an RMI connector. The
 * constructor validates the settings and reads the port and docbase. start() creates the MBean
 * server, then an RMI registry on that port, then a connector server that checks each client
 * through the nested Authenticator. stop() undoes these steps in reverse. registerServer() and
 * unregisterServer() need start() first, because they use the MBean server it creates. The
 * Authenticator takes a username and password, tries the repository unless the server is waiting
 * for a password, and falls back to local authentication.
 */
package com.seldevia.cis.service.jmx;

import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.internal.content.ContentAuthenticator;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.server.APIContentFactory;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerStatus;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.common.DfException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

/**
 * JMX agent exposing the CIS server as an MBean through an RMI connector
 * protected by repository or local authentication.
 */
public class JMXCISServerAgent
{
    private static final String URL_HOSTNAME = "localhost";

    private static final String URL_FORMAT =
        "service:jmx:rmi:///jndi/rmi://%s:%d/cisserveragent";

    /**
     * Serves as the MBean server's default domain, as the domain of every ObjectName built by
     * createObjectName, and in log messages.
     */
    private static final String AGENT_NAME = "CIS Server JMX Agent";

    /**
     * Poll interval used by isServerWaitingForPwd while the server is still initializing or
     * starting.
     */
    private static final long WAIT_FOR_PWD_SLEEP_DELAY = 1L * 1000L; // 1s

    public JMXCISServerAgent(CISProperties settings)
        throws ConfigurationException
    {
        // Both property groups are validated before any value is read, so a bad configuration
        // fails here with ConfigurationException rather than at start().
        JMXAgentProperty.validate(settings);
        ServerProperty.validate(settings);
        m_port = JMXAgentProperty.JMX_AGENT_PORT.getIntValue(settings);
        m_docbase = ServerProperty.DOCBASE.getValue(settings);
    }

    public void start(CISServer server, APIContentFactory contentFactory)
        throws IOException
    {
        startMBeanServer();
        // The cast throws ClassCastException if the given APIContentFactory is not also a
        // ContentFactory; the connector must come after the MBean server because it is built on
        // m_beanServer.
        startConnectorServer(server, (ContentFactory) contentFactory);

        Logger.logInfo(this, String.format("STARTED %s", AGENT_NAME));
        Logger.logInfo(this, String.format("JMX Service URL: %s",
            getJmxAgentUrl(URL_HOSTNAME, m_port)));
    }

    public void stop()
        throws IOException
    {
        // Reverse of start(): the connector stops accepting clients before the MBean server it
        // serves is released; both fields are null if start() was never called.
        stopConnectorServer();
        stopMBeanServer();
    }

    // ---

    private void startMBeanServer()
    {
        if (Logger.isInfoEnabled(this))
        {
            Logger.logInfo(this, String.format("STARTING %s", AGENT_NAME));
        }
        // MBeanServerFactory keeps a reference to servers it creates, which is why stopMBeanServer
        // must release it.
        m_beanServer = MBeanServerFactory.createMBeanServer(AGENT_NAME);
    }

    private void stopMBeanServer()
    {
        MBeanServerFactory.releaseMBeanServer(m_beanServer);
    }

    // ---
    
    private void startConnectorServer(
        CISServer server, ContentFactory contentFactory)
        throws IOException
    {
        // The registry on m_port must be running before the connector binds its stub at the JNDI
        // path in the service URL.
        startRMIRegistry();
        
        Map<String, Object> env = new HashMap<String, Object>();
        // The connector calls this authenticator on each connection attempt, passing the value the
        // client put under JMXConnector.CREDENTIALS.
        env.put(JMXConnectorServer.AUTHENTICATOR,
            new Authenticator(server, contentFactory, m_docbase));

        JMXServiceURL url =
            new JMXServiceURL(getJmxAgentUrl(URL_HOSTNAME, m_port));
        m_connectorServer =
            JMXConnectorServerFactory.newJMXConnectorServer(url, env,
                m_beanServer);
        // Exports the RMI server object and binds it in the registry; an IOException here
        // propagates out of start().
        m_connectorServer.start();
        if (Logger.isDebugEnabled(this)) Logger.logDebug(this, "JMX Connector started");
    }

    private void stopConnectorServer()
        throws IOException
    {
        m_connectorServer.stop();
    }

    // ---

    private static String getJmxAgentUrl(String urlHostname, int port)
    {
        return String.format(URL_FORMAT, urlHostname, port);
    }
    
    private void startRMIRegistry()
        throws RemoteException
    {
        try
        {
            // Throws RemoteException when a registry cannot be exported on this port, for example
            // when one was already created in this JVM by an earlier start().
            LocateRegistry.createRegistry(m_port);
            if (Logger.isDebugEnabled(this)) Logger.logDebug(this, String
                .format("RMI Registry port %d started", m_port));
        } catch (RemoteException e)
        {
            LocateRegistry.getRegistry(m_port);
            if (Logger.isDebugEnabled(this)) Logger.logDebug(this, String
                .format(
                    "Unable to create the RMI Registry for port: %d, re-using the existing one",
                    m_port));
        }
    }

    // ---

    public void registerServer(final CISServer server)
    {
        // These two values must match those in unregisterServer; with AGENT_NAME they give the
        // ObjectName "CIS Server JMX Agent:name=CIS Server,type=MBean".
        final String serverName = "CIS Server";
        final String serverType = "MBean";
        final CISServerMBean cisServerMBean = new CISServerMBean(server);
        try
        {
            // Failures are logged, not thrown: registering twice without unregistering raises
            // InstanceAlreadyExistsException, and calling this before start() fails on the null
            // m_beanServer.
            registerMBean(cisServerMBean, serverName, serverType);
        } catch (Exception e)
        {
            Logger.logError(this, "CIS server registration failed", e);
        }
    }

    public void unregisterServer()
    {
        final String serverName = "CIS Server";
        final String serverType = "MBean";
        try
        {
            // When nothing is registered under this name, InstanceNotFoundException is raised and
            // only logged.
            unregisterMBean(serverName, serverType);
        } catch (Exception e)
        {
            Logger.logError(this, "CIS server unregistration failed", e);
        }
    }

    private void registerMBean(
        Object mBean, String name, String type)
        throws MBeanRegistrationException, OperationsException
    {
        ObjectName objectName = createObjectName(name,type);
        m_beanServer.registerMBean(mBean, objectName);
        if (Logger.isInfoEnabled(this)) Logger.logInfo(this, String
                .format("MBEAN REGISTERED: %s", objectName));                
    }

    private void unregisterMBean(
        String name, String type)
        throws MBeanRegistrationException, OperationsException
    {
        ObjectName objectName = createObjectName(name,type);
        m_beanServer.unregisterMBean(objectName);
    }
    
    private ObjectName createObjectName(String name, String type) throws MalformedObjectNameException
    {
        // The values are not quoted, so a name or type containing a comma, equals sign or colon
        // makes the ObjectName constructor throw MalformedObjectNameException.
        String jmxName = AGENT_NAME + ":name=" + name + ",type=" + type;
        return new ObjectName(jmxName);
    }
    
    private final int m_port;

    private final String m_docbase;

    /**
     * Null until startMBeanServer runs.
     */
    private MBeanServer m_beanServer;

    /**
     * Null until startConnectorServer runs.
     */
    private JMXConnectorServer m_connectorServer;

    /**
     * Returning a Subject admits the JMX client; throwing SecurityException rejects the
     * connection.
     */
    private static class Authenticator implements JMXAuthenticator
    {
        private final CISServer m_server;
        private final ContentFactory m_contentFactory;
        private final String m_docbase;
        
        private Authenticator(
            CISServer server, ContentFactory contentFactory, String docbase)
        {
            m_server = server;
            m_contentFactory = contentFactory;
            m_docbase = docbase;
        }

        @Override
        public Subject authenticate(Object credentials)
        {
            if (credentials == null)
            {
                throw new SecurityException("Credentials required");
            }
            // Clients must send a String[] whose first two elements are username and password; any
            // further elements are ignored.
            if (!(credentials instanceof String[]))
            {
                throw new SecurityException("Credentials should be String[]");
            }
            final String[] credentialStrings = (String[]) credentials;

            // Verify that correct number of credential elements are present
            if (credentialStrings.length < 2)
            {
                throw new SecurityException("Invalid credentials");
            }

            final String username = credentialStrings[0];
            final String password = credentialStrings[1];

            final ContentAuthenticator contentAuthenticator =
                m_contentFactory.getContentAuthenticator();
            
            // Can block for as long as the server stays INITIALIZED or STARTING, polling once a
            // second.
            final boolean serverIsWaitingForPwd = isServerWaitingForPwd();
            boolean authenticationSuccessful = false;
            
            Exception authenticationException = null;
            if (!serverIsWaitingForPwd)
            {
                try
                {
                    // A false result throws SecurityException straight out of authenticate(); only
                    // a DfException falls through to the local attempt.
                    if (!contentAuthenticator.authenticate(
                        m_docbase, username, password))
                    {
                        throw new SecurityException("Invalid credentials");
                    }
                    authenticationSuccessful = true;
                } catch (DfException e)
                {
                    // Kept as the cause of the final SecurityException if no later step succeeds.
                    authenticationException = e;
                    if (Logger.isWarnEnabled(this)) Logger.logWarn(this,
                        "Connection error with the repository while trying to authenticate a JMX remote call",
                        e);
                }
            }
            
            // Fall back to local authentication when the repository could not be used.
            if (!authenticationSuccessful)
            {
                try
                {
                    // Reached when the repository was skipped or threw DfException; an IOException
                    // or ConfigurationException here replaces any earlier recorded cause.
                    if (!contentAuthenticator.authenticateLocally(
                        m_docbase, username, password))
                    {
                        throw new SecurityException("Invalid credentials");
                    }
                    authenticationSuccessful = true;
                } catch (IOException e)
                {
                    authenticationException = e;
                } catch (ConfigurationException e)
                {
                    authenticationException = e;
                }
            }

            if (!authenticationSuccessful && isServerWaitingForPwd())
            {
                authenticationSuccessful = true;
            }
            
            if (authenticationSuccessful)
            {
                // The Subject is read-only, holds one JMXPrincipal named after the username, and
                // has empty public and private credential sets.
                final JMXPrincipal principal = new JMXPrincipal(username);
                final Set<JMXPrincipal> principals =
                    Collections.singleton(principal);
                return new Subject(true, //
                    principals, //
                    Collections.emptySet(), //
                    Collections.emptySet());
            }

            // The cause is the most recently recorded exception from the repository or local
            // attempt.
            throw new SecurityException(
                "Cannot authenticate a JMX remote call",
                authenticationException);
        }

        // ---

        private boolean isServerWaitingForPwd()
        {
            CISServerStatus serverStatus;
            // Re-reads the status after each sleep. For example, INITIALIZED, then STARTING, then
            // WAIT_FOR_PWD takes two sleeps and returns true, while RUNNING or STOPPED at the
            // first read returns false at once.
            for (serverStatus = m_server.status(); //
                serverStatus == CISServerStatus.INITIALIZED
                    || serverStatus == CISServerStatus.STARTING; //
                serverStatus = m_server.status())
            {
                try
                {
                    Thread.sleep(WAIT_FOR_PWD_SLEEP_DELAY);
                } catch (InterruptedException e)
                {
                    // An interrupt ends the wait and reports that the server is not waiting for a
                    // password.
                    return false;
                }
            }

            return serverStatus == CISServerStatus.WAIT_FOR_PWD;
        }
    }
}
