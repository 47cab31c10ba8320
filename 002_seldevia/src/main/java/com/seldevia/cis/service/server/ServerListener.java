/*
 * Callbacks notified while a server is stopping and after it has stopped.
 */
package com.seldevia.cis.service.server;

public interface ServerListener
{
	void serverStopping();
	void serverStopped();
}
