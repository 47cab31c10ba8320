package com.seldevia.cis.service.internal.communication;

import com.seldevia.cis.service.internal.command.InternalCommand;

/**
 * A command receiver allows internal commands to be sent or received to/from
 * another command receiver through a socket connection.
 */
interface CommandReceiver
{
   /**
    * Handles commands received from other command receivers.
    * @param clientId
    *           The command receiver which sent the command, or -1.
    * @param command
    *           The received command.
    */
   void receiveCommand(final int clientId, final InternalCommand command);

   /**
    * Wakes up the 'sendCommand' methods that may still be waiting for
    * responses. This method is called when a disconnection occurs.
    */
   void notifyDisconnection(final int clientId);
}
