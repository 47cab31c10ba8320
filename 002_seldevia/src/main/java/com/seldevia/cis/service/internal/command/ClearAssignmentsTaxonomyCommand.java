/*
 * Asks the command processor to clear category assignments for a taxonomy, carrying a recursive
 * flag and an execution mode. process returns null, so no response follows. It is deprecated, as
 * is the matching CommandProcessor method. Serialization writes the taxonomy id, the flag and the
 * mode text, and the reader rebuilds the command from those three values.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@Deprecated
public class ClearAssignmentsTaxonomyCommand extends ExecutableCommand {

  private final String m_taxonomyId;
  private final boolean m_recursive;
  private final CommandExecutionMode m_executionMode;

  /**
   * taxonomyId and executionMode must be non-null, checked by asserts only when assertions are
   * enabled. recursive has no constraint.
   */
  public ClearAssignmentsTaxonomyCommand(String taxonomyId, boolean recursive, CommandExecutionMode executionMode) {
    assert taxonomyId != null;
    assert executionMode != null;
    m_taxonomyId = taxonomyId;
    m_recursive = recursive;
    m_executionMode = executionMode;
  }

  public String getTaxonomyId() { return m_taxonomyId; }

  /**
   * Returns the flag exactly as given to the constructor. It reaches the processor and survives
   * serialization unchanged.
   */
  public boolean getIsRecursive() { return m_recursive; }

  public CommandExecutionMode getExecutionMode() { return m_executionMode; }

  public ResponseCommand process(CommandProcessor commandProcessor) {
    commandProcessor.clearAssignmentsTaxonomy(this);
    return null;
  }

  public String toString() {
    return "Clear Assignments taxonomy (taxonomyId=" + m_taxonomyId +
            ", execution mode=" + m_executionMode + ")";
  }


  public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
    return new InternalSerializationWrapper(this);
  }

  private static class InternalSerializationWrapper extends CommandSerializationWrapper<ClearAssignmentsTaxonomyCommand> {
    private static final long serialVersionUID = 4168051922677045704L;

    private InternalSerializationWrapper(ClearAssignmentsTaxonomyCommand command) {
      super(command);
    }

    /**
     * The field order is id, boolean flag, mode text, and readCommand depends on it. The mode text
     * must be a name that CommandExecutionMode.valueOf accepts.
     */
    protected void writeCommand(ClearAssignmentsTaxonomyCommand command, ObjectOutputStream out) throws IOException {
      out.writeUTF(command.m_taxonomyId);
      out.writeBoolean(command.m_recursive);
      out.writeUTF(command.m_executionMode.toString());
    }

    /**
     * Reads the three values back in write order, for example the id, then true, then the mode
     * text, and passes them to the constructor.
     */
    protected ClearAssignmentsTaxonomyCommand readCommand(int commandVersion, long commandId, ObjectInputStream in) throws IOException {
      String taxonomyId;
      boolean recursive;
      String commandExecMode;

      taxonomyId = in.readUTF();
      recursive = in.readBoolean();
      commandExecMode = in.readUTF();

      ClearAssignmentsTaxonomyCommand command = new ClearAssignmentsTaxonomyCommand(taxonomyId, recursive, CommandExecutionMode.valueOf(commandExecMode));

      return (ClearAssignmentsTaxonomyCommand) command;
    }
  }
}
