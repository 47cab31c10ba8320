package com.seldevia.cis.shared.util;

import java.io.IOException;
import java.net.Socket;

/**
 * Socket general methods
 * 
 */
public class SocketUtil
{
	/**
	 * Socket error types to be used to test communication break when closing connection
	 * 
	 * @see SocketUtil#triggerNetworkError_TEST_ONLY(Socket, SocketErrorType)
	 */
	public enum SocketErrorType
	{
		/** Closed socket */
		SOCKET_CLOSED,

		/** Shutdown socket input */
		SOCKET_INPUT_SHUTDOWN,

		/** Shutdown socket output */
		SOCKET_OUPUT_SHUTDOWN;
	}

	/**
	 * IMPORTANT: This method is intended to be used only for testing to simulate a network problem during
	 * communication!!!
	 */
	public static void triggerNetworkError_TEST_ONLY(final Socket socket, final SocketErrorType socketErrorType)
			throws IOException
	{
		// A null error type throws NullPointerException here.
		switch (socketErrorType)
		{
			case SOCKET_CLOSED:
				// Closing ends both directions, unlike the shutdown cases, which leave the socket
				// open.
				socket.close();
				break;

			case SOCKET_INPUT_SHUTDOWN:
				socket.shutdownInput();
				break;

			case SOCKET_OUPUT_SHUTDOWN:
				socket.shutdownOutput();
				break;
			default:
				// Reached only if a constant is added without a case; it fails only when
				// assertions are enabled.
				assert false : "Unsupported " + SocketErrorType.class.getSimpleName() + " " + socketErrorType;
				break;
		}
	}

}
