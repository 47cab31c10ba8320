/*
 * Asks the command processor to clear the category assignments of a single document under a given
 * execution mode. No response command follows, since process returns null. Serialization stores
 * only the document id and the text of the mode, and the reader builds a new command from those
 * two strings.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ClearAssignmentsDocumentCommand extends ExecutableCommand {

  private final String m_docId;
  private final CommandExecutionMode m_executionMode;

  /**
   * docId and executionMode must be non-null. The asserts run only with assertions enabled, and
   * writeCommand would fail on a null in either case.
   */
  public ClearAssignmentsDocumentCommand(String docId, CommandExecutionMode executionMode) {
    assert docId != null;
    assert executionMode != null;
    m_docId = docId;
    m_executionMode = executionMode;
  }

  public String getDocId() { return m_docId; }

  public CommandExecutionMode getExecutionMode() { return m_executionMode; }

  public ResponseCommand process(CommandProcessor commandProcessor) {
    commandProcessor.clearAssignmentsDocument(this);
    return null;
  }

  public String toString() {
    return "Clear Assignments document (docId=" + m_docId +
            ", execution mode=" + m_executionMode + ")";
  }


  public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
    return new InternalSerializationWrapper(this);
  }

  private static class InternalSerializationWrapper extends CommandSerializationWrapper<ClearAssignmentsDocumentCommand> {
    private static final long serialVersionUID = -4947223042251734136L;

    private InternalSerializationWrapper(ClearAssignmentsDocumentCommand command) {
      super(command);
    }

    /**
     * Writes two UTF strings in a fixed order. The toString text of the mode has to be a name that
     * CommandExecutionMode.valueOf accepts on the reading side.
     */
    protected void writeCommand(ClearAssignmentsDocumentCommand command, ObjectOutputStream out) throws IOException {
      out.writeUTF(command.m_docId);
      out.writeUTF(command.m_executionMode.toString());
    }

    /**
     * Reads the document id and then the mode text, matching the order used by writeCommand.
     */
    protected ClearAssignmentsDocumentCommand readCommand(int commandVersion, long commandId, ObjectInputStream in) throws IOException {
      String docId;
      String commandExecMode;

      docId = in.readUTF();
      commandExecMode = in.readUTF();

      ClearAssignmentsDocumentCommand command = new ClearAssignmentsDocumentCommand(docId, CommandExecutionMode.valueOf(commandExecMode));

      return (ClearAssignmentsDocumentCommand) command;
    }
  }
}
