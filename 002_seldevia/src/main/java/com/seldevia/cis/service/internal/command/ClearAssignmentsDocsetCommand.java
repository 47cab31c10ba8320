/*
 * Asks the command processor to clear the category assignments of one document set under a given
 * execution mode. process returns null, so no response command follows. The serialization wrapper
 * writes the docset id and the text of the mode, and rebuilds the command from those two strings.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ClearAssignmentsDocsetCommand extends ExecutableCommand {

  private final String m_docSetId;
  private final CommandExecutionMode m_executionMode;

  /**
   * Both arguments must be non-null, which is checked only when assertions are enabled. A null
   * would also make writeCommand fail when the command is sent.
   */
  public ClearAssignmentsDocsetCommand(String docSetId, CommandExecutionMode executionMode) {
    assert docSetId != null;
    assert executionMode != null;
    m_docSetId = docSetId;
    m_executionMode = executionMode;
  }

  public String getDocSetId() { return m_docSetId; }

  public CommandExecutionMode getExecutionMode() { return m_executionMode; }

  public ResponseCommand process(CommandProcessor commandProcessor) {
    commandProcessor.clearAssignmentsDocset(this);
    return null;
  }

  public String toString() {
    return "Clear Assignments docSet (docSetId=" + m_docSetId +
            ", execution mode=" + m_executionMode + ")";
  }

  public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
    return new InternalSerializationWrapper(this);
  }

  private static class InternalSerializationWrapper extends CommandSerializationWrapper<ClearAssignmentsDocsetCommand> {
    private static final long serialVersionUID = 7670969537539317999L;

    private InternalSerializationWrapper(ClearAssignmentsDocsetCommand command) {
      super(command);
    }

    /**
     * The mode travels as its toString text, which readCommand turns back with
     * CommandExecutionMode.valueOf, so that text must be a name valueOf accepts.
     */
    protected void writeCommand(ClearAssignmentsDocsetCommand command, ObjectOutputStream out) throws IOException {
      out.writeUTF(command.m_docSetId);
      out.writeUTF(command.m_executionMode.toString());
    }

    /**
     * Fields come back in write order, docset id first and then the mode text, matching
     * writeCommand exactly.
     */
    protected ClearAssignmentsDocsetCommand readCommand(int commandVersion, long commandId, ObjectInputStream in) throws IOException {
      String docSetId;
      String commandExecMode;

      docSetId = in.readUTF();
      commandExecMode = in.readUTF();

      ClearAssignmentsDocsetCommand command = new ClearAssignmentsDocsetCommand(docSetId, CommandExecutionMode.valueOf(commandExecMode));

      return (ClearAssignmentsDocsetCommand) command;
    }
  }
}
