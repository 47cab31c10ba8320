/*
 * Stops a running server from a separate process: main parses -host and -port, opens a CISClient
 * to that address, sends it the stop-server command from CommandFactory, then stops the client. On
 * -help or any parsing or validation failure, parseArgs prints usage and exits the JVM, so main
 * only continues with both values set.
 */
package com.seldevia.cis.service.server;

import com.seldevia.cis.service.command.CommandFactory;

/**
 * Stop the server from a different process
 */
public class CISServerStopper {

    // Trivial struct
    private static class Arguments {
        private String m_host = null;
        /**
         * -1 marks the port as unset, so an explicit "-port -1" is also rejected as missing.
         */
        private int    m_port = -1;
    }

    /**
     * Main. Start a client, send stop command,
     * and then stop the client.
     */
    public static void main(String[] args) throws Exception {
        Arguments arguments = parseArgs(args);
        System.out.println("\nStarting CIS client...");
        CISClient cisClient = new CISClient(arguments.m_host, arguments.m_port);
        cisClient.start();
        System.out.println("started");
        System.out.println("\nSending stop command...");
        cisClient.sendCommand(CommandFactory.createStopServerCommand());
        System.out.println("sent");
        System.out.println("\nStopping CIS client...");
        cisClient.stop();
        System.out.println("stopped");
    }

    // Parse arguments, validate existence and print usage
    private static Arguments parseArgs(String[] args) {
        Arguments arguments = new Arguments();
        try {
            // Unrecognized arguments are skipped silently, and a repeated -host or -port
            // overwrites the earlier value.
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];
                if (arg.equalsIgnoreCase("-help")) {
                    printUsageAndExit();
                } else if (arg.equalsIgnoreCase("-host")) {
                    // Advances to the flag's value; a flag given last makes args[i] throw
                    // ArrayIndexOutOfBoundsException, which the catch turns into the usage
                    // message.
                    ++i;
                    arguments.m_host = args[i];
                } else if (arg.equalsIgnoreCase("-port")) {
                    ++i;
                    // A non-numeric port throws NumberFormatException, handled by the same catch.
                    arguments.m_port = Integer.parseInt(args[i]);
                }
            }
            if (arguments.m_host == null || arguments.m_port == -1) {
                throw new IllegalArgumentException("Missing parameter");
            }
        } catch (Exception e) {
            System.err.println("Invalid parameters: " + e.getMessage());
            // Exits with status 0 even on invalid input, as printUsageAndExit always does.
            printUsageAndExit();
        }
        return arguments;
    }

    // Print usage
    private static void printUsageAndExit() {
        System.out.println("\nParameters:");
        System.out.println("-host : server host");
        System.out.println("-port : server port");
        System.out.println("[-help] : display this help");
        System.exit(0);
    }

}
