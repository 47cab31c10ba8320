/*
 * Command-line client that connects to the CIS server's JMX agent over RMI and either asks it to
 * stop or reports its status, signalling the outcome through the process exit code. main parses
 * the arguments, the constructor builds the service URL, the MBean name and the credential
 * environment, and run connects with retries and hands the connection to the processor mapped to
 * the chosen command. When login or password is not given, both are read from a repository
 * credentials file found through cis.properties on the classpath. A successful stop or a running
 * status lets main return normally, while processors call System.exit with 1 or 2.
 */
package com.seldevia.cis.service.jmx;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.FileUtil;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.tools.RegistryPasswordUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.ConnectException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;
import javax.naming.ServiceUnavailableException;

/**
 * CIS server JMX controller class<br>
 *
 */
public class CISJMXCaller {
	/* constants */

    // command line arguments
    private static final String ARGUMENT_STOP = "-stop";
    private static final String ARGUMENT_STATUS = "-status";
    private static final String ARGUMENT_JMX_HOST = "-host";
    private static final String ARGUMENT_JMX_PORT = "-port";
    private static final String ARGUMENT_JMX_CONNECTION_TIMEOUT = "-timeout";
    private static final String ARGUMENT_JMX_LOGIN = "-login";
    private static final String ARGUMENT_JMX_PASSWORD = "-password";

    // JMX agent host
    private static final String HOST_PATTERN = "%host%";
    private static final String JMX_HOST_DEFAULT = "localhost";

    // JMX agent port
    private static final String PORT_PATTERN = "%port%";
    private static final int JMX_PORT_DEFAULT = 8061;

    private static final int JMX_CONNECTION_TIMEOUT_DEFAULT = 30;

    // JMX agent URL
    private static final String JMX_AGENT = "cisserveragent";
    private static final String JMX_URL = "service:jmx:rmi:///jndi/rmi://" + HOST_PATTERN + ":" + PORT_PATTERN + "/" + JMX_AGENT;

    /**
     * Standard JMX connector environment key for credentials; the constructor stores a two-element
     * String array of login then password under it.
     */
    private static final String JMX_CREDENTIALS_PROPERTY = "jmx.remote.credentials";
    /**
     * ObjectName syntax is domain:key=value,...; here the domain is "CIS Server JMX Agent" with
     * keys name and type, and both processors address the MBean by this name.
     */
    private static final String JMX_AGENT_NAME = "CIS Server JMX Agent:name=CIS Server,type=MBean";

    private static final String JMX_STOP_METHOD = "stop";
    private static final String JMX_STATUS_ATTRIBUTE = "Status";

    // list of statuses reported by the CIS server indicating that the server is going to stop or has already stopped
    private static final Set<String> CIS_SERVER_STATUS_STOPPING = new HashSet<String>(Arrays.asList(new String[] {"STOPPING", "STOPPED"}));

    // reconnection parameters: number of attempts and fixed delay between attempts
    private static final int CONNECTION_ERROR_RETRY_COUNT = 15;
    /**
     * Delay in milliseconds; with 15 attempts there are at most 14 waits, so up to 28 s of
     * sleeping on top of the time the connection attempts themselves take.
     */
    private static final long CONNECTION_ERROR_RETRY_DELAY = 2 * 1000;

    // exit codes
    private static final int SYSTEM_EXIT_CODE_FOR_STATUS_STOPPING = 1;
    /**
     * A status of running does not call System.exit, so it ends with the normal code 0. Errors
     * caught in run() end with this code.
     */
    private static final int SYSTEM_EXIT_CODE_FOR_JMX_SERVER_UNAVAILABLE = 2;

    // repository credentials
    private static final String CIS_PROPERTIES_FILE_NAME = "cis.properties";
    private static final String CIS_PROPERTY_REPOSITORY = "cis.server.repository";
    private static final String USER_PROPERTIES_PREFIX = "user_";
    private static final String USER_PROPERTIES_SUFFIX = ".properties";

    /**
     * Returned when no credentials file is found, so the connection is still tried with an empty
     * login and password instead of failing.
     */
    private static final String[] EMPTY_CREDENTIALS = {"", ""};

    /**
     * Each value needs an entry in initCommandProcessorMap, or run finds no processor for it.
     */
    private enum Command {
        STOP,
        STATUS
    }

    private final JMXServiceURL m_jmxUrl;
    private final int m_jmxConnectionTimeout;
    private final ObjectName m_jmxAgentName;
    private final Map<String, Object> m_jmxConnectionEnvironment;
    /**
     * Built once in the constructor and wrapped as unmodifiable, so the command-to-processor
     * mapping cannot change after construction.
     */
    private final Map<Command, CommandProcessor> m_commandProcessorMap;

    /**
     * Commands structure.
     */
    private static class Arguments {
        /**
         * Stays null until -stop or -status is seen; parseArgs rejects the arguments if it is
         * still null at the end.
         */
        private Command m_command;
        private String m_host = JMX_HOST_DEFAULT;
        private int m_port = JMX_PORT_DEFAULT;
        /**
         * In seconds, since run passes it with TimeUnit.SECONDS.
         */
        private int m_connectionTimeout = JMX_CONNECTION_TIMEOUT_DEFAULT;
        /**
         * Left null when not given on the command line; the constructor reads both values from the
         * credentials file when either one is null.
         */
        private String m_login;
        private String m_password;
    }

    /**
     * Entry point: do the real work
     *
     * @param args The command line args
     * @throws Exception if any problem!
     */
    public static void main(String[] args) throws Exception {
        // parseArgs throws IllegalArgumentException for a missing command or a non-numeric port or
        // timeout, so main fails before any connection is attempted.
        Arguments arguments = parseArgs(args);
        new CISJMXCaller(arguments.m_host, arguments.m_port, arguments.m_connectionTimeout, arguments.m_login, arguments.m_password)
                .run(arguments.m_command);
    }

    /**
     * Parse the cmdline arguments
     *
     * @param args The arguments
     * @return The args object
     */
    private static Arguments parseArgs(String[] args) {
        Arguments arguments = new Arguments();

        // Options are matched case-insensitively and unrecognised arguments are passed over; for
        // example "-STATUS -port 9000" yields STATUS on port 9000 with the default host, and a
        // later command flag overrides an earlier one.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase(ARGUMENT_STOP)) {
                arguments.m_command = Command.STOP;
            } else if (arg.equalsIgnoreCase(ARGUMENT_STATUS)) {
                arguments.m_command = Command.STATUS;
            } else if (arg.equalsIgnoreCase(ARGUMENT_JMX_HOST)) {
                // Pre-incrementing i consumes the option's value here, so the loop does not
                // examine that value again as an argument.
                arguments.m_host = args[++i];
            } else if (arg.equalsIgnoreCase(ARGUMENT_JMX_PORT)) {
                String portValue = args[++i];
                try {
                    // Only the number format is checked here; the parsed port is placed as text
                    // into the service URL by the constructor.
                    arguments.m_port = Integer.parseInt(portValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid port '" + portValue + "'");
                }
            } else if (arg.equalsIgnoreCase(ARGUMENT_JMX_CONNECTION_TIMEOUT)) {
                String connectionTimeoutValue = args[++i];
                try {
                    arguments.m_connectionTimeout = Integer.parseInt(connectionTimeoutValue);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid connection timeout '" + connectionTimeoutValue + "'");
                }
            } else if (arg.equalsIgnoreCase(ARGUMENT_JMX_LOGIN)) {
                arguments.m_login = args[++i];
            } else if (arg.equalsIgnoreCase(ARGUMENT_JMX_PASSWORD)) {
                arguments.m_password = args[++i];
            }
        }

        // Usage goes to stderr before the exception, so the caller sees the accepted syntax
        // alongside the error.
        if (arguments.m_command == null) {
            printUsage();
            throw new IllegalArgumentException("Missing command argument");
        }

        return arguments;
    }

    /**
     * Display usage information
     */
    private static void printUsage() {
        System.err.println("Arguments: <command> [" + ARGUMENT_JMX_HOST + " <host>] [" + ARGUMENT_JMX_PORT + " <port>] [" +
                ARGUMENT_JMX_LOGIN + " <login> " + ARGUMENT_JMX_PASSWORD + " <password>]");
        System.err.println("<command>: one of [" + ARGUMENT_STOP + ", " + ARGUMENT_STATUS + "]");
        System.err.println("<host>: the host for the CIS JMX agent (default: " + JMX_HOST_DEFAULT + ")");
        System.err.println("<port>: the port for the CIS JMX agent (default: " + JMX_PORT_DEFAULT + ")");
        System.err.println("<login>: the login for the CIS JMX agent (default is the login for the CIS repository credentials)");
        System.err.println("<password>: the password for the CIS JMX agent (default is the password for the CIS repository credentials)");
        System.err.println();

        System.err.flush();
    }

    /**
     * Constructor.
     *
     * @param host The host
     * @param port The port
     * @param jmxConnectionTimeout the JMX connection timeout in seconds
     * @param login cis server login
     * @param password cis server decrypted password
     * @throws IOException
     */
    private CISJMXCaller(String host, int port, int jmxConnectionTimeout, String login, String password) throws IOException {
        m_jmxUrl = new JMXServiceURL(JMX_URL.replace(HOST_PATTERN, host).replace(PORT_PATTERN, Integer.toString(port)));
        m_jmxConnectionTimeout = jmxConnectionTimeout;
        try {
            // JMX_AGENT_NAME is a constant, so a MalformedObjectNameException is not expected and
            // is turned into an unchecked IllegalStateException.
            m_jmxAgentName = new ObjectName(JMX_AGENT_NAME);
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException("Unexpected exception " + e);
        }

        // If either value is missing, both are replaced from the credentials file, so a login
        // given without a password is not used.
        if ((login == null) || (password == null)) {
            String[] credentials = readCredentials();
            login = credentials[0];
            password = credentials[1];
        }

        m_jmxConnectionEnvironment = new HashMap<String, Object>();
        // Every connection attempt in run reuses this same environment map.
        m_jmxConnectionEnvironment.put(JMX_CREDENTIALS_PROPERTY, new String[] {login, password});

        // initialize command processors
        m_commandProcessorMap = initCommandProcessorMap();
    }

    /**
     * Initialize command processors map
     *
     * @return Unmodifiable map of command processors
     */
    private Map<Command, CommandProcessor> initCommandProcessorMap() {
        Map<Command, CommandProcessor> commandProcessorMap = new HashMap<Command, CommandProcessor>();

        commandProcessorMap.put(Command.STOP, new StopProcessor());
        commandProcessorMap.put(Command.STATUS, new StatusProcessor());

        // Both Command values are mapped here, which is what lets run treat a missing processor as
        // an assertion failure.
        return Collections.unmodifiableMap(commandProcessorMap);
    }

    /**
     * Read the credentials from the repository credentials file (user_&lt;repository&gt;.properties)
     *
     * @return The credentials
     * @throws IOException
     */
    private static String[] readCredentials() throws IOException {
        String repositoryName = readRepositoryName();
        // For a repository named "docbase1" the file looked up on the classpath is
        // "user_docbase1.properties".
        String credentialsFileName = USER_PROPERTIES_PREFIX + repositoryName + USER_PROPERTIES_SUFFIX;
        InputStream credentialsPropertiesInputStream;
        try {
            credentialsPropertiesInputStream = FileUtil.getStreamFromClasspath(credentialsFileName);
        } catch (FileNotFoundException e) {
            String msg = "Cannot find the authentication file '" + credentialsFileName +
                    "' containing the credentials to connect to the CIS server; still attempting with empty credentials";
            if (Logger.isWarnEnabled(CISJMXCaller.class)) {
                Logger.logWarn(CISJMXCaller.class, msg);
            }
            System.out.println(msg);

            // A missing file is the only case handled without an exception; the warning goes both
            // to the log and to stdout.
            return EMPTY_CREDENTIALS;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(credentialsPropertiesInputStream));
            try {
                // the credentials file contains the login on its first line and the encrypted password on the second
                String login = in.readLine();
                if (login == null) {
                    throw new IOException("Missing login in repository credentials file " + credentialsFileName);
                }
                // Login and password are trimmed of surrounding whitespace, and any lines after
                // the second are not read.
                login = login.trim();

                String cryptedPassword = in.readLine();
                if (cryptedPassword == null) {
                    throw new IOException("Missing password in repository credentials file " + credentialsFileName);
                }
                cryptedPassword = cryptedPassword.trim();

                String password;
                try {
                    // A decryption failure is wrapped in an IOException with the file name, which
                    // propagates out of the constructor and main.
                    password = RegistryPasswordUtils.decrypt(cryptedPassword);
                } catch (DfException e) {
                    String errorMsg = "Password cannot be decrypted in repository credentials file " + credentialsFileName;
                    throw new IOException(errorMsg, e);
                }

                return new String[] {login, password};
            } finally {
                // The reader is closed in its own finally and the underlying stream again in the
                // outer one, so both are released even when reading or decryption throws.
                in.close();
            }
        } finally {
            credentialsPropertiesInputStream.close();
        }
    }

    /**
     * Read the repository name in the cis.properties file
     *
     * @return The repository name
     * @throws IOException
     */
    private static String readRepositoryName() throws IOException {
        InputStream cisPropertiesInputStream = FileUtil.getStreamFromClasspath(CIS_PROPERTIES_FILE_NAME);
        try {
            Properties cisProperties = new Properties();

            cisProperties.load(cisPropertiesInputStream);

            // getProperty yields null when the cis.server.repository key is absent from
            // cis.properties.
            return cisProperties.getProperty(CIS_PROPERTY_REPOSITORY);
        } finally {
            cisPropertiesInputStream.close();
        }
    }

    /**
     * Execute the command
     *
     * @param command The command to execute
     */
    private void run(Command command) {
        // Assertions only run with -ea; without them a missing processor would surface later as a
        // NullPointerException caught by the catch-all below.
        CommandProcessor commandProcessor = m_commandProcessorMap.get(command);
        assert commandProcessor != null : "Unsupported command " + command;

        JMXConnector connector = null;
        try {
            MBeanServerConnection serverConnection = null;
            // Counts attempts from 1, so the retry test below allows CONNECTION_ERROR_RETRY_COUNT
            // attempts in total.
            int connectionAttemptCount = 1;
            IOException connectionException = null;
            while (true) {
                try {
                    // Success requires both opening the connector and obtaining the MBean server
                    // connection; an IOException from either step counts as a failed attempt.
                    connector = JMXUtil.connectWithTimeout(m_jmxUrl, m_jmxConnectionEnvironment, m_jmxConnectionTimeout, TimeUnit.SECONDS);
                    serverConnection = connector.getMBeanServerConnection();

                    break;
                } catch (IOException e) {
                    // Attempts 1 to 14 sleep and retry; the 15th failure keeps the exception and
                    // leaves the loop with serverConnection still null.
                    if (connectionAttemptCount < CONNECTION_ERROR_RETRY_COUNT) {
                        if (connector != null) {
                            // A connector left over from a failed attempt is closed before the
                            // next try, so connectors from failed attempts are not left open.
                            closeConnector(connector);
                        }
                        Thread.sleep(CONNECTION_ERROR_RETRY_DELAY);
                        connectionAttemptCount++;
                    } else {
                        connectionException = e;
                        break;
                    }
                }
            }

            // Both processors end this handler with System.exit, so the serverConnection branch is
            // reached only after a successful connection.
            if (connectionException != null) {
                commandProcessor.handleConnectionError(connectionException);
            }
            if (serverConnection != null) {
                commandProcessor.run(serverConnection);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.logError(this, "Error while calling remotely the CIS server via JMX (command=" + command + ")", t);
            System.exit(SYSTEM_EXIT_CODE_FOR_JMX_SERVER_UNAVAILABLE);
        } finally {
            // Closes the connector when the command returns normally or throws; a connector from a
            // failed attempt is closed again here.
            if (connector != null) {
                closeConnector(connector);
            }
        }
    }

    /**
     * Closes the specified (non null) JMX connector.
     *
     * @param connector a non null JMX connector.
     */
    private void closeConnector(JMXConnector connector) {
        // Close failures are printed and logged but not rethrown, so cleanup in run's finally
        // cannot replace the command's outcome.
        try {
            connector.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logError(this, e);
        }
    }

    /**
     * Command processor.
     */
    private interface CommandProcessor {
        /**
         * Run the command using the specified (non null) MBean server connection.
         *
         * @param serverConnection non null MBean server connection.
         * @throws Throwable
         */
        void run(MBeanServerConnection serverConnection) throws Throwable;

        /**
         * Handler for the specified connection error.
         *
         * @param e the connection error.
         * @throws Throwable
         */
        void handleConnectionError(IOException e) throws Throwable;
    }

    private class StopProcessor implements CommandProcessor {
        public void run(MBeanServerConnection serverConnection) throws Throwable {
            // Null parameter and signature arrays select the no-argument "stop" operation; its
            // return value is discarded, and a normal return lets main finish with exit code 0.
            serverConnection.invoke(m_jmxAgentName, JMX_STOP_METHOD, null, null);
        }

        /**
         * For STOP every connection failure is reported as an error on stderr with its stack
         * trace, whatever the cause.
         */
        public void handleConnectionError(IOException e) throws Throwable {
            String msg = "Status: CIS JMX server unavailable";
            System.err.println(msg);
            e.printStackTrace();
            Logger.logError(this, msg, e);
            System.exit(SYSTEM_EXIT_CODE_FOR_JMX_SERVER_UNAVAILABLE);
        }
    }

    private class StatusProcessor implements CommandProcessor {
        public void run(MBeanServerConnection serverConnection) throws Throwable {
            // A standard MBean exposes a getStatus() getter as the attribute "Status"; the cast
            // requires the remote value to be a String.
            String status = (String) serverConnection.getAttribute(m_jmxAgentName, JMX_STATUS_ATTRIBUTE);

            // Only STOPPING and STOPPED count as stopped; any other value, including null, is
            // reported below as running.
            if (CIS_SERVER_STATUS_STOPPING.contains(status)) {
                // the status returned by the CIS server may be STOPPING or STOPPED
                String msg = "Status: CIS server stopped";
                System.out.println(msg);
                if (Logger.isInfoEnabled(this)) {
                    Logger.logInfo(this, msg);
                }
                // Exit code 1 marks a server that is stopping or stopped; the running branch
                // returns normally instead, which gives exit code 0.
                System.exit(SYSTEM_EXIT_CODE_FOR_STATUS_STOPPING);
            }

            String msg = "Status: CIS server running";
            System.out.println(msg);
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, msg);
            }
        }

        public void handleConnectionError(IOException e) throws Throwable {
            Throwable cause = e.getCause();
            // A connection failure whose cause is a JNDI ServiceUnavailableException, an RMI
            // ConnectException or a socket ConnectException is an ordinary "not running" result
            // and goes to stdout at info level; any other cause is treated as an error.
            if ((cause instanceof ServiceUnavailableException) ||
                    (cause instanceof ConnectException) ||
                    (cause instanceof java.net.ConnectException)) {
                String msg = "Status: CIS JMX server unavailable";
                System.out.println(msg);
                if (Logger.isInfoEnabled(this)) {
                    Logger.logInfo(this, msg);
                }
            } else {
                String msg = "Status: CIS JMX server unavailable";
                System.err.println(msg);
                e.printStackTrace();
                Logger.logError(this, msg, e);
            }

            // Both branches end with code 2, so callers can tell an unreachable agent from a
            // stopping server (1) and a running one (0).
            System.exit(SYSTEM_EXIT_CODE_FOR_JMX_SERVER_UNAVAILABLE);
        }
    }
}
