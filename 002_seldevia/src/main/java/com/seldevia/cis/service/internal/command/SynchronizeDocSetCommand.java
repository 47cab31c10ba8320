package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * "Synchronize docSet" command. Once delivered to the server, the given docset
 * is handed to the command processor for synchronization.
 * @note Meant only to be used on docsets.
 */
public class SynchronizeDocSetCommand extends ExecutableCommand
{
    // -- Private members ----------------------------------------------------------

    private final String  m_docSetId;

    private final boolean m_forceRun;

    // -- Public methods -----------------------------------------------------------

    /**
     * Constructor.
     *
     * @param docSetId docset id
     * @param forceRun whether the synchronization should be forced
     */
    public SynchronizeDocSetCommand( String docSetId, boolean forceRun )
    {
        // The assert only runs when assertions are enabled. Without them a null id is accepted
        // here and fails later, when writeUTF is called on it.
        assert docSetId != null;
        m_docSetId = docSetId;
        m_forceRun = forceRun;
    }

    /**
     * Returns the command's docset id.
     *
     * @return Returns the docset id
     */
    public String getDocSetId()
    {
        return m_docSetId;
    }

    /**
     * Use to check if the force run flag has been set.
     *
     * @return Returns true if the force run flag has been set
     */
    public boolean isForceRun()
    {
        return m_forceRun;
    }

    /**
     * Processing algorithm.
     *
     * @param commandProcessor processing service
     * @return always null (no response necessary)
     */
    public ResponseCommand process( CommandProcessor commandProcessor )
    {
        // SYNCHRONIZED is logged once the processor returns, whichever processor is plugged in. A
        // processor that only logs a warning still produces this line.
        commandProcessor.synchronizeDocSet( this );
        Logger.logInfo( this, "Docset " + m_docSetId + ", forceRun=" + m_forceRun + " SYNCHRONIZED." );
        return null;
    }

    /**
     * Displays command content.
     *
     * @return Returns command content in a String format
     */
    public String toString()
    {
        return "Synchronize docSet (docSetId=" + m_docSetId + ", forceRun=" + m_forceRun + ")";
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

    private static class InternalSerializationWrapper extends CommandSerializationWrapper<SynchronizeDocSetCommand>
    {
        /**
         * Changing this value breaks Java deserialization of wrappers written with the old value.
         */
        private static final long serialVersionUID = 253240789365412187L;

        private InternalSerializationWrapper( SynchronizeDocSetCommand command )
        {
            super( command );
        }

        protected void writeCommand( SynchronizeDocSetCommand command, ObjectOutputStream out ) throws IOException
        {
            // The field order must match readCommand: id first, then the flag. writeUTF rejects an
            // id longer than 65535 encoded bytes.
            out.writeUTF( command.m_docSetId );
            out.writeBoolean( command.m_forceRun );
        }

        protected SynchronizeDocSetCommand readCommand( int commandVersion, long commandId, ObjectInputStream in ) throws IOException
        {
            // commandVersion and commandId are not consulted, so every version reads the same two
            // fields.
            String docSetId = in.readUTF();
            boolean forceRun = in.readBoolean();
            return new SynchronizeDocSetCommand( docSetId, forceRun );
        }
    }
}
