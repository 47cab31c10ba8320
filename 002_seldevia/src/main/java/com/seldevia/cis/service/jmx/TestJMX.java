/*
 * Integration tests that build a CIS server and its content factory from one CISProperties object.
 * They start a JMXCISServerAgent, register the server as an MBean and start the server. The first
 * two tests then connect over RMI with credentials taken from the same properties, and check for
 * or invoke the MBean's stop operation. testTwoServers registers, stops and unregisters two
 * servers in turn under the same name on one running agent. Teardown runs in finally blocks in a
 * fixed order: stop the server, unregister the MBean, stop the agent.
 */
package com.seldevia.cis.service.jmx;

import com.seldevia.cis.service.internal.adapter.dfc.DfcUserCredentials;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.server.APIContentFactory;
import com.seldevia.cis.service.server.CISServer;
import com.seldevia.cis.service.server.CISServerFactory;
import com.seldevia.cis.service.server.CISServerStatus;
import com.seldevia.cis.service.server.ContentFactoryBuilder;
import com.seldevia.cis.service.server.NullServerListener;
import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.utiltest.ServiceTestCase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

/**
 * Test suite for the JMXCISServerAgent class  
 */
public class TestJMX extends ServiceTestCase
{
    // Test constants
    // --------------
    
    private static final String JMX_URL =
        "service:jmx:rmi:///jndi/rmi://localhost:8061/cisserveragent";

    /**
     * Must equal the name createObjectName builds from the agent's name and the "CIS Server" and
     * "MBean" values used by registerServer.
     */
    private static final String OBJECT_NAME =
        "CIS Server JMX Agent:name=CIS Server,type=MBean";
    
    // Tests
    // -----

    public void testStopOperationExposed()
        throws Exception
    {
        // The same properties object feeds the content factory, the server, the agent and
        // getCredentials, so all of them use one docbase and port.
        final CISProperties properties = new CISProperties();

        final ContentFactoryBuilder.ContentRepositoryType contentRepositoryType =
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;
        final APIContentFactory contentFactory =
            ContentFactoryBuilder.createContentFactory(contentRepositoryType, properties);
        final CISServer server =
            CISServerFactory.create(contentFactory, properties,
                new NullServerListener());

        // The agent starts before registerServer, which needs its MBean server, and the server
        // starts only after its MBean is registered.
        final JMXCISServerAgent agent = new JMXCISServerAgent(properties);
        agent.start(server, contentFactory);
        agent.registerServer(server);
        server.start();        
        try
        {
            final Map<String, Object> environment =
                    new HashMap<String, Object>();
            // These strings reach the agent's Authenticator as the String[] it expects, username
            // first.
            environment.put(JMXConnector.CREDENTIALS,
                    getCredentials(properties));
                
              // Gives up if no connection is made within 30 seconds.
              JMXConnector connector =
                  JMXUtil.connectWithTimeout(new JMXServiceURL(JMX_URL), environment, 30,
                      TimeUnit.SECONDS);
              try
              {
                  final MBeanServerConnection serverConnection =
                      connector.getMBeanServerConnection();
                  final ObjectName name = new ObjectName(OBJECT_NAME);
                  final MBeanInfo serverInfo =
                      serverConnection.getMBeanInfo(name);
                  final MBeanOperationInfo[] operations =
                      serverInfo.getOperations();
                  boolean found = false;
                  // The test passes if any operation in the MBean's metadata is named "stop".
                  for (MBeanOperationInfo operation : operations)
                  {
                      String opName = operation.getName();
                      if (opName.equals("stop"))
                      {
                          found = true;
                      }
                  }
                  assertTrue("stop operation not found", found);
              } finally
              {
                  connector.close();
              }
        } finally
        {
            // Teardown runs even when the assertion fails: pause, stop the server, unregister the
            // MBean, then stop the agent.
            Thread.sleep(1000);
            server.stop();
            agent.unregisterServer();
            agent.stop();
        }
    }

    public void testStopWithJMX()
        throws Exception
    {
        final CISProperties properties = new CISProperties();

        final ContentFactoryBuilder.ContentRepositoryType contentRepositoryType =
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;
        final APIContentFactory contentFactory =
            ContentFactoryBuilder.createContentFactory(contentRepositoryType, properties);
        final CISServer server =
            CISServerFactory.create(contentFactory, properties,
                new NullServerListener());

        final JMXCISServerAgent agent = new JMXCISServerAgent(properties);
        agent.start(server, contentFactory);
        agent.registerServer(server);
        server.start();
        
        try
        {
            final Map<String, Object> environment =
                    new HashMap<String, Object>();
            environment.put(JMXConnector.CREDENTIALS,
                    getCredentials(properties));
                
            final JMXConnector connector =
                  JMXUtil.connectWithTimeout(new JMXServiceURL(JMX_URL), environment, 30,
                      TimeUnit.SECONDS);
            try
            {
                final MBeanServerConnection serverConnection =
                    connector.getMBeanServerConnection();
                final ObjectName name = new ObjectName(OBJECT_NAME);
                // Waits one second before invoking the operation.
                Thread.sleep(1000);
                // A no-argument operation is invoked with null parameters and signature; the
                // following assertion expects STOPPED as soon as invoke returns.
                serverConnection.invoke(name, "stop", null, null);
                assertEquals("server not stopped", CISServerStatus.STOPPED,
                    server.status());
            } finally
            {
                connector.close();
            }
        } catch (Exception e)
        {
            // The successful path stops the server through JMX, so it is stopped here only when
            // something failed; the exception is then rethrown.
            e.printStackTrace();
            Thread.sleep(1000);
            server.stop();
            throw e;
        } finally
        {
            // Runs on every path, after any stop done in the catch block.
            agent.unregisterServer();
            agent.stop();
        }
    }

    public void testTwoServers()
        throws Exception
    {
        final CISProperties properties = new CISProperties();

        final ContentFactoryBuilder.ContentRepositoryType contentRepositoryType =
            ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;

        APIContentFactory contentFactory =
            ContentFactoryBuilder.createContentFactory(contentRepositoryType, properties);
        CISServer server =
            CISServerFactory.create(contentFactory, properties,
                new NullServerListener());
        final JMXCISServerAgent agent = new JMXCISServerAgent(properties);
        agent.start(server, contentFactory);
        try
        {
            // The first server's MBean must be unregistered before the second registerServer, or
            // the same ObjectName would already be taken.
            agent.registerServer(server);
            server.start();
            try
            {
                Thread.sleep(1000);
            } finally
            {
                server.stop();
            }
            agent.unregisterServer();
            Thread.sleep(1000);

            // The agent is not restarted, so its Authenticator keeps the server and content
            // factory passed to start() and never sees these new ones.
            contentFactory =
                ContentFactoryBuilder.createContentFactory(contentRepositoryType, properties);
            server =
                CISServerFactory.create(contentFactory, properties,
                    new NullServerListener());
            agent.registerServer(server);
            server.start();
            try
            {
                Thread.sleep(1000);
            } finally
            {
                server.stop();
            }
            agent.unregisterServer();
        } finally
        {
            agent.stop();
        }
    }
    
    // Private utilities
    // -----------------

    private static String[] getCredentials(CISProperties properties)
        throws Exception
    {
        // Validation comes before DOCBASE is read. The returned array is {login, password},
        // matching the indexes 0 and 1 that the Authenticator reads.
        ServerProperty.validate(properties);
        final DfcUserCredentials credentials =
            new DfcUserCredentials(ServerProperty.DOCBASE
                .getValue(properties), properties);
        final String username = credentials.getLogin();
        final String password = credentials.getPassword();
        return new String[] { username, password };
    }
    
}
