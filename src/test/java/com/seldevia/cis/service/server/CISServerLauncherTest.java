/*
 * Reproduces the launcher's start sequence against a fresh repository with an empty credentials
 * folder. The server and its JMX agent start, the server stays in WAIT_FOR_PWD, and JMX already
 * answers a login with an empty password. The CI module then enables the docbase and sends the
 * system user, after which a credentials file exists and the server reaches STARTED. A stop
 * command over the client socket ends the server, and the listener's serverStopped callback
 * records this in m_stopped under the test object's lock.
 */
package com.seldevia.cis.service.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.ci.CiTestRepository;
import com.seldevia.ci.ICiManager;
import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.adapter.dfc.DfcServerFixture;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.service.jmx.JMXAgentProperty;
import com.seldevia.cis.service.jmx.JMXCISServerAgent;
import com.seldevia.cis.service.jmx.JMXUtil;
import com.seldevia.cis.shared.config.CISProperties;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * The server started as CISServerLauncher starts it, on a fresh repository and without a
 * credentials file: it waits for its repository user, which the CI module sends; then it starts,
 * reports its status over JMX, and the stop command ends it.
 */
public class CISServerLauncherTest
{
    /**
     * Set only by the listener's serverStopped callback and read only through isStopped, both
     * synchronized on the test.
     */
    private boolean m_stopped;

    @Test
    public void waitsForCredentialsThenRunsUntilStopped() throws Exception
    {
        CiTestRepository.useFreshRepository(false);
        int port = DfcServerFixture.freePort();
        int jmxPort = DfcServerFixture.freePort();
        File folder = DfcServerFixture.newServerFolder();
        // Created empty, so the server has no stored user when it starts.
        File credentials = new File(folder, "credentials");
        credentials.mkdir();
        ContentFactoryBuilder.ContentRepositoryType type = ContentFactoryBuilder.ContentRepositoryType.DOCUMENTUM_REPOSITORY;
        CISProperties props = ContentFactoryBuilder.createProperties(type);
        props.setProperty_FOR_TESTS_ONLY(ServerProperty.SERVER_PORT.getName(), Integer.toString(port));
        props.setProperty_FOR_TESTS_ONLY(JMXAgentProperty.JMX_AGENT_PORT.getName(), Integer.toString(jmxPort));
        props.setProperty_FOR_TESTS_ONLY(ServerProperty.CREDENTIALS_DIR.getName(), credentials.getPath());
        props.setProperty_FOR_TESTS_ONLY(ServerProperty.DOCUMENT_EXCLUSION_DIR.getName(), folder.getPath());

        // as CISServerLauncher.launchServer does
        APIContentFactory contentFactory = ContentFactoryBuilder.createContentFactory(type, props);
        // serverStopping does nothing; the test waits only for the completed stop.
        CISServer server = CISServerFactory.create(contentFactory, props, new ServerListener()
        {
            public void serverStopping()
            {
            }

            public synchronized void serverStopped()
            {
                m_stopped = true;
            }
        });
        JMXCISServerAgent jmxAgent = new JMXCISServerAgent(props);
        // The agent starts and registers the server before server.start(), so the status can be
        // read over JMX while the server waits for credentials.
        jmxAgent.start(server, contentFactory);
        jmxAgent.registerServer(server);
        server.start();
        assertEquals(CISServerStatus.WAIT_FOR_PWD, server.status());
        // While waiting, the status is read with a dummy login and an empty password.
        assertEquals(CISServerStatus.WAIT_FOR_PWD.getName(), jmxStatus(jmxPort, "nobody", ""));

        String host = "localhost:" + port;
        ICiManager ciManager = CiTestRepository.newCiManager(CiTestRepository.newSessionManager());
        try
        {
            ciManager.enableDocbase("/Categories", "/System/Applications/CI", host, host);
            // After the system user is sent, user_cisrepo.properties must exist in the credentials
            // folder.
            ciManager.updateSystemUserInfo("/System/Applications/CI", CiTestRepository.USER, CiTestRepository.PASSWORD);
        }
        finally
        {
            ciManager.release();
        }
        assertTrue(new File(credentials, "user_cisrepo.properties").isFile());
        // Startup goes on after the credentials arrive; this allows up to 100 polls of 50 ms,
        // about five seconds.
        for (int i = 0; i < 100 && server.status() != CISServerStatus.STARTED; i++)
        {
            Thread.sleep(50);
        }
        // Once started, JMX is queried with the real repository user.
        assertEquals(CISServerStatus.STARTED.getName(), jmxStatus(jmxPort, CiTestRepository.USER, CiTestRepository.PASSWORD));

        // as CISServerStopper does
        CISClientManager client = new CISClientManager("localhost", port);
        try
        {
            client.sendCommand(CommandFactory.createStopServerCommand());
        }
        finally
        {
            client.release();
        }
        // Waits for the listener's callback, about five seconds at most, rather than reading
        // server.status().
        for (int i = 0; i < 100 && !isStopped(); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(isStopped());
        // The agent is unregistered and stopped only after the server has reported its stop.
        jmxAgent.unregisterServer();
        jmxAgent.stop();
        assertEquals(CISServerStatus.STOPPED, server.status());
    }

    private synchronized boolean isStopped()
    {
        return m_stopped;
    }

    private static String jmxStatus(int jmxPort, String login, String password) throws Exception
    {
        // The RMI connector is looked up under cisserveragent on the agent port, and the login and
        // password are passed as the standard JMX credentials array.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/cisserveragent");
        // The connection attempt gives up after 10 seconds instead of blocking the test.
        JMXConnector connector = JMXUtil.connectWithTimeout(url,
            Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] {login, password}), 10, TimeUnit.SECONDS);
        try
        {
            return (String) connector.getMBeanServerConnection().getAttribute(
                new ObjectName("CIS Server JMX Agent:name=CIS Server,type=MBean"), "Status");
        }
        finally
        {
            // The connector is closed on every path, including a failed attribute read.
            connector.close();
        }
    }
}
