package com.seldevia.cis.service.internal.command;

/**
 * Test callback notified when a command is received.
 */
public interface CommandListenerTest {
  /**
   * Called with a description of each received command.
   */
  public void commandReceived(String commandInfo);
}
