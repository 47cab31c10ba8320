/*
 * Tests a CommandServer end to end over a local TCP port. Each test starts a server whose
 * processor is handed this test as its CommandListenerTest, and commandReceived records every
 * command id. Clients then send commands over CommandClient connections, and the test blocks in
 * waitCommands until the expected count arrives before asserting. The map m_receivedCommands is
 * both the store and the monitor: commandReceived notifies on it and waitCommands waits on it.
 * Network error tests inject socket faults on the client or the server side and check the
 * resulting exceptions, and every test ends by stopping the server and sleeping so the fixed port
 * can be reused.
 */
package com.seldevia.cis.service.internal.communication;

import com.seldevia.ci.imp.communication.CISClientManager;
import com.seldevia.cis.service.command.ClassifyDocumentCommand;
import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.service.command.CommandFactory;
import com.seldevia.cis.service.internal.command.CommandListenerTest;
import com.seldevia.cis.service.internal.command.CommandProcessorTest;
import com.seldevia.cis.service.internal.command.ExecutableCommand;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.SocketUtil;
import com.seldevia.cis.utiltest.ServiceTestCase;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class TestCommandServer extends ServiceTestCase implements CommandListenerTest
{
	private static final String HOST = "localhost";
	/** A port free when the class loads, so that concurrent builds on one machine do not collide. */
	private static final int PORT = findFreePort();
	
	/**
	 * Maps a client id to the set of command indices received for it, and also serves as the lock
	 * and wait/notify monitor shared by commandReceived and waitCommands.
	 */
	private final Map<String, Set<String>> m_receivedCommands = new HashMap<String, Set<String>>();
	/**
	 * Total across all clients, compared against the expected count in waitCommands; it is only
	 * changed while holding the m_receivedCommands lock.
	 */
	private volatile int m_receivedCommandCount;
	
	/**
	 * Resets the record before each test, under the same lock the server-side callback uses.
	 */
	@Override
	protected void doSetUp() throws Exception 
	{
		synchronized (m_receivedCommands) 
		{
			m_receivedCommands.clear();
			m_receivedCommandCount = 0;
		}
	}
	
	public void testOneClientFewCommands() throws Exception
	{
		final int NB_COMMANDS_TO_SEND = 10;
		final long COMMANDS_TIMEOUT = 20000;
		
		CommandServer commandServer = new CommandServer(PORT, new CommandProcessorTest(this));
		commandServer.start();
		try
		{
			String clientId = "0";
			Client client = new Client(clientId, NB_COMMANDS_TO_SEND);
			// Runs on the test thread itself, so every command has been sent and the client
			// stopped before waiting begins.
			client.call();
			
			synchronized (m_receivedCommands) 
			{
				// The caller already holds the monitor and waitCommands re-enters it; wait
				// releases it so commandReceived can still record commands.
				waitCommands(NB_COMMANDS_TO_SEND, COMMANDS_TIMEOUT);
				Set<String> clientCommandsReceived = m_receivedCommands.get(clientId);
				assertNotNull("No command received by the server", clientCommandsReceived);
				assertEquals("Expected the server to receive " + NB_COMMANDS_TO_SEND + " commands, but received " +
								clientCommandsReceived.size() + " command(s)", NB_COMMANDS_TO_SEND, 
								clientCommandsReceived.size());
				
				// Builds the exact index set "0" to "9" that the client sent, so a lost or altered
				// index shows up as a mismatch.
				Set<String> expectedClientCommandsReceived = new HashSet<String>();
				for (int i = 0; i < NB_COMMANDS_TO_SEND; i++) 
				{
					String commandIndex = Integer.toString(i);
					expectedClientCommandsReceived.add(commandIndex);
				}
				assertEquals("Commands corrupted", expectedClientCommandsReceived, clientCommandsReceived);
			}
		}
		finally
		{
			commandServer.stop();
			waitForResourcesToBeReleased();
		}
	}
	
	public void testOneClientStress() throws Exception
	{
		final int NB_COMMANDS_TO_SEND = 1000;
		final long COMMANDS_TIMEOUT = 500000;
		
		CommandServer commandServer = new CommandServer(PORT, new CommandProcessorTest(this));
		commandServer.start();
		try
		{
			String clientId = "0";
			Client client = new Client(clientId, NB_COMMANDS_TO_SEND);
			client.call();
			
			synchronized (m_receivedCommands) 
			{
				waitCommands(NB_COMMANDS_TO_SEND, COMMANDS_TIMEOUT);
				Set<String> clientCommandsReceived = m_receivedCommands.get(clientId);
				assertNotNull("No command received by the server", clientCommandsReceived);
				assertEquals("Expected the server to receive " + NB_COMMANDS_TO_SEND + " commands, but received " +
								clientCommandsReceived.size() + " command(s)", NB_COMMANDS_TO_SEND, 
								clientCommandsReceived.size());
			}
		}
		finally
		{
			commandServer.stop();
			waitForResourcesToBeReleased();
		}
	}
	
	public void testMultipleClientsStress() throws Exception
	{
		final int NB_CLIENTS = 3;
		final int NB_COMMANDS_TO_SEND_PER_CLIENT = 300;
		// 3 clients times 300 commands gives 900, used as a limit in seconds for invokeAll.
		final int EXECUTION_TIMEOUT = NB_CLIENTS * NB_COMMANDS_TO_SEND_PER_CLIENT;
		final long COMMANDS_TIMEOUT = 1000000;
		
		CommandServer commandServer = new CommandServer(PORT, new CommandProcessorTest(this));
		commandServer.start();
		
		// One thread per client, so all three connections send concurrently.
		ExecutorService executorService = Executors.newFixedThreadPool(NB_CLIENTS);
		try
		{
			Collection<Callable<Object>> clients = new ArrayList<Callable<Object>>(NB_CLIENTS);
			for (int i = 0; i < NB_CLIENTS; i++) 
			{
				String clientId = Integer.toString(i);
				clients.add(new Client(clientId, NB_COMMANDS_TO_SEND_PER_CLIENT));
			}
			
			Collection<Future<Object>> testResults = 
				executorService.invokeAll(clients, EXECUTION_TIMEOUT, TimeUnit.SECONDS);
			// get rethrows any client failure wrapped in ExecutionException, or throws
			// CancellationException if invokeAll cancelled a task at the time limit.
			for (Future testResult : testResults) 
			{
				testResult.get();
			}
			
			synchronized (m_receivedCommands) 
			{
				// Waits for all 900 commands in total, then checks each client's share separately.
				waitCommands(NB_CLIENTS * NB_COMMANDS_TO_SEND_PER_CLIENT, COMMANDS_TIMEOUT);
				for (int i = 0; i < NB_CLIENTS; i++) 
				{
					String clientId = Integer.toString(i);
					Set<String> clientCommandsReceived = m_receivedCommands.get(clientId);
					assertNotNull("No command received by the server for client=" + clientId, clientCommandsReceived);
					assertEquals("Expected the server to receive " + NB_COMMANDS_TO_SEND_PER_CLIENT + 
									" commands for client=" + clientId + ", but received " +
									clientCommandsReceived.size() + " command(s)", NB_COMMANDS_TO_SEND_PER_CLIENT, 
									clientCommandsReceived.size());
				}
			}
		}
		finally
		{
			commandServer.stop();
			
			// Shutdown comes after stopping the server, and the bounded wait keeps a stuck client
			// thread from hanging the test.
			executorService.shutdown();
			executorService.awaitTermination(60, TimeUnit.SECONDS);
			
			waitForResourcesToBeReleased();
		}
	}
	
	/**
	 * Selects which side gets the injected fault: the client before it writes a command, or the
	 * server before it writes its response.
	 */
	private enum NetworkErrorScheduling
	{
		BEFORE_SENDING_COMMAND,
		BEFORE_SENDING_RESPONSE;
	}
	
	public void testNetworkErrors() throws Exception
	{
		final String COMMAND_ID_PREFIX = "network_error ";
		CommandServer commandServer = new CommandServer(PORT, new CommandProcessorTest(this));
		commandServer.start();
		
		CommandClient commandClient = new CommandClient(HOST, PORT);
		try
		{
			commandClient.start();
			
			int testIndex = 0;
			
			// we generate command just to have a command id to register on the server side
			ExecutableCommand command = (ExecutableCommand) CommandFactory.createSynchronizeTaxonomyCommand(COMMAND_ID_PREFIX + testIndex++, 
					CommandExecutionMode.TEST);
			// Ids here are "network_error N", so commandReceived files them all under the client
			// id "network_error" with increasing indices, and a repeated index would fail its
			// duplicate check.
			commandClient.sendCommand(command);
			
			// Each combination of scheduling and socket error type consumes one fresh command
			// index and one fresh client.
			for (NetworkErrorScheduling networkErrorScheduling : NetworkErrorScheduling.values()) 
			{
				for (SocketUtil.SocketErrorType socketErrorType : SocketUtil.SocketErrorType.values()) 
				{
					System.out.println("----------------------------------------------------------------------------------");
					System.out.println("Simulating " + socketErrorType + " " + networkErrorScheduling);
					Logger.logError(this, "The following communication errors ARE EXPECTED");
					
					switch(networkErrorScheduling)
					{
						case BEFORE_SENDING_COMMAND: 
							commandClient.triggerNetworkError_TEST_ONLY(socketErrorType);
							break;
							
						case BEFORE_SENDING_RESPONSE: 
							commandServer.triggerNetworkErrorBeforeResponse_TEST_ONLY(socketErrorType);
							break;
							
						default: 
							// unsupported network error scheduling
							assert false : "Unsupported " + NetworkErrorScheduling.class.getSimpleName() + " " + networkErrorScheduling;
							break;
					}
					
					command = (ExecutableCommand) CommandFactory.createSynchronizeTaxonomyCommand(COMMAND_ID_PREFIX + testIndex++, 
							CommandExecutionMode.TEST);
					try
					{
						// With the fault armed, this send is expected to end in an IOException.
						commandClient.sendCommand(command);
						
						fail("Expected an IO exception for a network error");
					}
					catch (IOException e)
					{
						// expected due to network error
					}
					
					try
					{
						// Resending the same command checks that the failed client has closed
						// itself and rejects further use with IllegalStateException.
						commandClient.sendCommand(command);
						
						fail("Expected the command client to be closed after a network error");
					}
					catch (IllegalStateException e)
					{
						// expected exception due to network error closing the client
					}
					commandClient.stop();
					Logger.logError(this, "End of expected communication errors");
						
					// A new client is started for the next combination, since the previous one is
					// unusable after the fault.
					commandClient = new CommandClient(HOST, PORT);
					commandClient.start();
				}
			}
			
			// final command so that we can be sure that the server has received all the commands we send
			command = (ExecutableCommand) CommandFactory.createSynchronizeTaxonomyCommand(COMMAND_ID_PREFIX + testIndex++, 
					CommandExecutionMode.TEST);
			commandClient.sendCommand(command);
		}
		finally
		{
			// This stops whichever client was created last in the loop, or the first one if the
			// loop failed early.
			commandClient.stop();
			
			commandServer.stop();
			
			waitForResourcesToBeReleased();
		}
	}
	
	/**
	 * Shows the same server-side fault twice: a bare CommandClient surfaces it as an IOException,
	 * while CISClientManager.sendCommand is expected to return normally with a result.
	 */
	public void testCISClientManager() throws Exception
	{
		final String COMMAND_ID_PREFIX = "network_error ";
		CommandServer commandServer = new CommandServer(PORT, new CommandProcessorTest(this));
		commandServer.start();
		
		int testIndex = 0;
		try
		{
			CommandClient commandClient = new CommandClient(HOST, PORT);
			try
			{
				commandClient.start();
				
				ClassifyDocumentCommand command = 
					CommandFactory.createClassifyDocumentCommand(COMMAND_ID_PREFIX + testIndex++, "fake");
				commandClient.sendCommand((ExecutableCommand) command);
				// One assignment after the call shows the server's response reached the client and
				// updated the command object.
				assertEquals(1, command.getAssignmentCount());
			
				System.out.println("----------------------------------------------------------------------------------");
				System.out.println("Simulating " + SocketUtil.SocketErrorType.SOCKET_OUPUT_SHUTDOWN);
				Logger.logError(this, "The following communication errors ARE EXPECTED");
					
				command = CommandFactory.createClassifyDocumentCommand(COMMAND_ID_PREFIX + testIndex++, "fake");
				// Arms the fault on the server, so the response to the next command fails.
				commandServer.triggerNetworkErrorBeforeResponse_TEST_ONLY(SocketUtil.SocketErrorType.SOCKET_OUPUT_SHUTDOWN);
				try
				{
					commandClient.sendCommand((ExecutableCommand) command);
					
					fail("Expected an IO exception for a network error");
				}
				catch (IOException e)
				{
					// expected due to network error
				}
				Logger.logError(this, "End of expected communication errors");
				
			}
			finally
			{
				commandClient.stop();
			}
			
			CISClientManager clientManager = new CISClientManager(HOST, PORT);
			try
			{
				System.out.println("----------------------------------------------------------------------------------");
				System.out.println("Simulating " + SocketUtil.SocketErrorType.SOCKET_OUPUT_SHUTDOWN);
				Logger.logError(this, "The following communication errors ARE EXPECTED");
					
				ClassifyDocumentCommand command = CommandFactory.createClassifyDocumentCommand(COMMAND_ID_PREFIX + testIndex++, "fake");
				commandServer.triggerNetworkErrorBeforeResponse_TEST_ONLY(SocketUtil.SocketErrorType.SOCKET_OUPUT_SHUTDOWN);
					
				// Unlike the bare client, this call is expected not to throw despite the armed
				// fault.
				clientManager.sendCommand(command);
				Logger.logError(this, "End of expected communication errors");
				// The assignment count confirms a response still reached the manager's command
				// despite the fault.
				assertEquals(1, command.getAssignmentCount());
			}
			finally
			{
				clientManager.release();
			}
		}
		finally
		{
			commandServer.stop();
			
			waitForResourcesToBeReleased();
		}
	}
	
	private static int findFreePort()
	{
		try
		{
			// Port 0 makes the system choose a free port, which is read and then released for the
			// server to bind later.
			ServerSocket socket = new ServerSocket(0);
			try
			{
				return socket.getLocalPort();
			}
			finally
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("No free port", e);
		}
	}
	
	/**
	 * Wait for the specified number of commands for the specified time.
	 * 
	 * @param expectedCommandCount
	 * @param timeout
	 * @throws InterruptedException
	 */
	private void waitCommands(int expectedCommandCount, long timeout) throws InterruptedException
	{
		synchronized (m_receivedCommands) 
		{
			// The loop recomputes the elapsed time before each wait, so waits are bounded in total
			// by timeout and spurious wakeups simply re-check the count.
			long startTime = System.currentTimeMillis();
			long elapsedTime = 0;
			while(m_receivedCommandCount < expectedCommandCount &&
				(elapsedTime = System.currentTimeMillis() - startTime) < timeout)
			{
				// Always waits a positive time, because the loop condition guarantees elapsedTime
				// < timeout; a zero argument would mean waiting with no limit.
				m_receivedCommands.wait(timeout - elapsedTime);
			}
			
			// Short-circuit evaluation skips the elapsed-time update once the count is reached, so
			// elapsedTime keeps its last value below timeout and no false timeout is reported, for
			// example staying 0 when all commands had already arrived.
			if(elapsedTime >= timeout)
			{
				fail("Timeout (" + elapsedTime + " ms)");
			}
		}
	}
	
	/**
	 * Let a little time for the client/server to detect that a new command has been received, and make
	 * sure every resource has been released.
	 * @throws InterruptedException
	 */
	private static void waitForResourcesToBeReleased() throws InterruptedException
	{
		System.out.println("Waiting 2 s for resources to be released");
		Thread.sleep(2000);
	}
	
	@Override
	public void commandReceived(String commandId) 
	{
		// An id "2 17" yields client "2" and index "17"; an id with fewer than two space-separated
		// tokens would make nextToken throw NoSuchElementException.
		StringTokenizer tokenizer = new StringTokenizer(commandId, " ");
		String clientId = tokenizer.nextToken();
		String commandIndex = tokenizer.nextToken();
		synchronized (m_receivedCommands) 
		{
			Set<String> clientCommandsReceived = m_receivedCommands.get(clientId);
			if(clientCommandsReceived == null)
			{
				// The initial capacity is only a sizing hint; the set grows as needed for the
				// stress tests.
				clientCommandsReceived = new HashSet<String>(10);
				m_receivedCommands.put(clientId, clientCommandsReceived);
			}
			
			// make sure we don't receive two commands with the same index for a given client
			assertTrue("Command for client=" + clientId + " with index=" + commandIndex + " has already been received", 
					clientCommandsReceived.add(commandIndex));
			
			m_receivedCommandCount++;
			// Wakes the test thread blocked in waitCommands so it re-checks the count after every
			// recorded command.
			m_receivedCommands.notify();
		}
	}
	
	/**
	 * Client task. It sends a given number of commands to the command server.
	 *  
	 */
	private static class Client implements Callable<Object>
	{
		private final String m_clientId;
		private final int m_nbCommandsToSend;
		
		private Client(String clientId, int nbCommandsToSend)
		{
			m_clientId = clientId;
			m_nbCommandsToSend = nbCommandsToSend;
		}
		
		/**
		 * Each task opens its own CommandClient, so concurrent tasks use separate connections to
		 * the server.
		 */
		public Object call() throws Exception 
		{
			CommandClient commandClient = new CommandClient(HOST, PORT);
			commandClient.start();
			try
			{
				for (int i = 0; i < m_nbCommandsToSend; i++) 
				{
					// Builds the "clientId index" form that commandReceived splits on the space.
					String commandId = m_clientId + " " + i;
					CommandExecutionMode executionMode = CommandExecutionMode.PRODUCTION;
					// Cycles through the command types: i = 13 gives 5, a classify document
					// command, while 0, 8, 16 and so on fall to the default taxonomy
					// synchronisation.
					int commandType = i % 8; // there are 8 differents commands
					ExecutableCommand command;
					switch(commandType)
					{
						case 1:
							command = (ExecutableCommand) CommandFactory.createSynchronizeDocSetCommand(commandId, false);
							break;
							
						case 2:
							command = (ExecutableCommand) CommandFactory.createClearAssignmentsDocumentCommand(commandId, executionMode);
							break;
							
						case 3:
							command = (ExecutableCommand) CommandFactory.createClearAssignmentsDocsetCommand(commandId, executionMode);
							break;
							
						case 4:
							command = (ExecutableCommand) CommandFactory.createClearAssignmentsTaxonomyCommand(commandId, true, executionMode);
							break;
							
						case 5:
							command = (ExecutableCommand) CommandFactory.createClassifyDocumentCommand(commandId, "testDocsetId");
							break;
							
						case 6:
							command = (ExecutableCommand) CommandFactory.createDeleteTaxonomyCommand(commandId);
							break;
							
						case 7:
							command = (ExecutableCommand) CommandFactory.createUpdateSystemUserCommand(commandId, "testPassowrd", "testDocbase");
							break;
						
						default:
							command = (ExecutableCommand) CommandFactory.createSynchronizeTaxonomyCommand(commandId, executionMode);
							break;
					}
					
					commandClient.sendCommand(command);
				}
			}
			finally
			{
				// Stopping in finally releases the connection even when a send throws midway.
				commandClient.stop();
			}
			return null;
		}
	}
}
