/*
 * Starts a file-system-backed server on a free port and drives it through the client manager the
 * ci module uses. A version command is sent and its reply read from the command object, then a
 * stop command is sent. The test polls the server status until it reports STOPPED. The manager is
 * released after each command and reused for the next.
 */
package com.seldevia.cis.service.server;

import static org.junit.Assert.assertEquals;

import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.command.GetServerVersionStringCommand;
import com.seldevia.cis.service.internal.adapter.mockup.filesystem.FsContentFactory;
import com.seldevia.cis.service.internal.config.ServerProperty;
import com.seldevia.cis.shared.config.CISProperties;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A running server answers the ci module's client manager: version string, then stop.
 */
public class CISServerCommandsTest {

    @Rule
    public final TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void versionStringThenStop() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once gives a free port number for the server to
        // bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CISProperties properties = new CISProperties();
        properties.setProperty_FOR_TESTS_ONLY(ServerProperty.SERVER_PORT.getName(), Integer.toString(port));
        CISServer server = CISServerFactory.create(new FsContentFactory(properties, m_folder.newFolder("sync"), false),
                properties, new NullServerListener());
        server.start();
        assertEquals(CISServerStatus.STARTED, server.status());

        // As the ci module does: one manager per server, released after each command.
        CISClientManager manager = new CISClientManager("localhost", port);
        GetServerVersionStringCommand versionCommand = CommandFactory.createServerVersionStringCommand(0);
        try {
            manager.sendCommand(versionCommand);
        } finally {
            manager.release();
        }
        // The reply is read from the command object passed to sendCommand, after the call returns.
        assertEquals("[version: 7.0 date: 2026-12-17]", versionCommand.getVersionString());

        try {
            manager.sendCommand(CommandFactory.createStopServerCommand());
        } finally {
            manager.release();
        }
        // The server acknowledges the stop command before it stops.
        for (int i = 0; i < 100 && server.status() != CISServerStatus.STOPPED; i++) {
            Thread.sleep(100);
        }
        // The loop allows up to 100 sleeps of 100 ms, about ten seconds, for the stop to take
        // effect before this check.
        assertEquals(CISServerStatus.STOPPED, server.status());
    }
}
