package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.CommandExecutionMode;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * "Synchronize taxonomy" command. Once delivered to the server, the given
 * taxonomy is handed to the command processor for synchronization.
 */
public class SynchronizeTaxonomyCommand extends ExecutableCommand
{
    // -- Private members ----------------------------------------------------------

    private final String m_taxonomyId;

    private final CommandExecutionMode m_executionMode;

    // -- Public methods -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param taxonomyId taxonomy id
     * @param executionMode when should the command be run
     */
    public SynchronizeTaxonomyCommand( String taxonomyId, CommandExecutionMode executionMode )
    {
        // Both asserts are skipped unless assertions are enabled. A null mode would then throw in
        // writeCommand when toString is called on it.
        assert taxonomyId != null;
        assert executionMode != null;
        m_taxonomyId = taxonomyId;
        m_executionMode = executionMode;
    }

    /**
     * Returns command taxonomy id.
     *
     * @return Returns the command taxonomy id
     */
    public String getTaxonomyId()
    {
        return m_taxonomyId;
    }

    /**
     * Returns command execution mode.
     *
     * @return Returns the command execution mode
     */
    public CommandExecutionMode getExecutionMode()
    {
        return m_executionMode;
    }

    /**
     * Processing algorithm
     *
     * @param commandProcessor processing service
     * @return always null (no response necessary)
     */
    public ResponseCommand process( CommandProcessor commandProcessor )
    {
        // Returning null means the outcome of synchronizeTaxonomy is not reported back to the
        // sender.
        commandProcessor.synchronizeTaxonomy( this );
        return null;
    }

    /**
     * Displays command content.
     *
     * @return Returns command content in a String format
     */
    public String toString()
    {
        return "Synchronize taxonomy (taxonomyId=" + m_taxonomyId +
            ", execution mode=" + m_executionMode + ")";
    }

    /**
     * Returns internal command wrapper.
     *
     * @return Returns wrapper for current command
     */
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper()
    {
        return new InternalSerializationWrapper( this );
    }

    private static class InternalSerializationWrapper extends CommandSerializationWrapper<SynchronizeTaxonomyCommand>
    {
        /**
         * Changing this value breaks Java deserialization of wrappers written with the old value.
         */
        private static final long serialVersionUID = -6204713000575539153L;

        private InternalSerializationWrapper( SynchronizeTaxonomyCommand command )
        {
            super( command );
        }

        protected void writeCommand( SynchronizeTaxonomyCommand command, ObjectOutputStream out ) throws IOException
        {
            out.writeUTF( command.m_taxonomyId );
            // The mode travels as its string form and is parsed back with valueOf, so toString
            // must return a name valueOf accepts. Renaming a mode makes older streams unreadable,
            // because an unknown name is not mapped to any default here.
            out.writeUTF( command.m_executionMode.toString() );
        }

        protected SynchronizeTaxonomyCommand readCommand( int commandVersion, long commandId, ObjectInputStream in ) throws IOException
        {
            // The read order mirrors writeCommand: id, then mode. commandVersion is ignored.
            String taxonomyId = in.readUTF();
            String commandExecMode = in.readUTF();
            return new SynchronizeTaxonomyCommand( taxonomyId, CommandExecutionMode.valueOf( commandExecMode ) );
        }
    }
}
