/*
 * Asks for information about one docset by id. process passes the command to the processor's
 * getDocsetInfo and returns its response. processResponse then turns a GetDocsetInfoResponse into
 * an IDocsetInfo stored on this command. getDocsetInfo stays null until processResponse has run
 * with a response that carries a name. Only the docset id is serialized; the information itself
 * travels back in the separate response.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.ci.IDocsetInfo;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A command that returns information about a docset. */
public class GetDocsetInfoCommand extends ExecutableCommand implements com.seldevia.cis.service.command.GetDocsetInfoCommand {
    private final String m_docsetId;

    /**
     * Set only by processResponse, and only when the response has a name.
     */
    private IDocsetInfo m_docsetInfo;

    public GetDocsetInfoCommand(String docsetId) {
        m_docsetId = docsetId;
    }

    /** @return the docset information, or null if no docset name was returned in the response */
    public IDocsetInfo getDocsetInfo() {
        return m_docsetInfo;
    }

    String getDocsetId() {
        return m_docsetId;
    }

    @Override
    public ResponseCommand process(CommandProcessor processor) {
        // Returns the processor's response instead of null, consistent with isResultReturned being
        // true.
        return processor.getDocsetInfo(this);
    }

    @Override
    public void processResponse(ResponseCommand responseCommand) throws ClassCastException {
        // Throws ClassCastException if a response of another type arrives.
        GetDocsetInfoResponse response = (GetDocsetInfoResponse)responseCommand;
        String name = response.getDocsetName();
        boolean assigns = response.isClassicAssignmentEnabled();
        // A null name marks a docset that was not found. In that case m_docsetInfo keeps its
        // earlier value, which is null on a fresh command.
        if (name != null) {
            m_docsetInfo = new DocsetInfo(name, assigns);
        }
    }

    @Override
    public boolean isResultReturned() {
        return true;
    }

    @Override
    public SerializationWrapper<GetDocsetInfoCommand> getSerializationWrapper() {
        return new GetDocsetInfoCommandWrapper(this);
    }

    private static class GetDocsetInfoCommandWrapper extends CommandSerializationWrapper<GetDocsetInfoCommand> {
        private static final long serialVersionUID = 6399480479340385607L;

        private GetDocsetInfoCommandWrapper(GetDocsetInfoCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(GetDocsetInfoCommand command, ObjectOutputStream output) throws IOException {
            // Only the id goes on the wire; readCommand reads back this one string.
            output.writeUTF(command.m_docsetId);
        }

        @Override
        protected GetDocsetInfoCommand readCommand(int commandVersion, long commandId, ObjectInputStream input) throws IOException {
            String id = input.readUTF();
            return new GetDocsetInfoCommand(id);
        }

    }

    /** Information about the docset. */
    private static class DocsetInfo implements IDocsetInfo {
        private final String m_name;

        /** If classic assignments are enabled for the docset. */
        private final boolean m_classicAssignments;

        /**
         * Holds a fixed copy of the name and flag taken from the response.
         */
        public DocsetInfo(String name, boolean classicAssignments) {
            m_name = name;
            m_classicAssignments = classicAssignments;
        }

        public String getName() {
            return m_name;
        }

        public boolean isClassicAssignmentEnabled() {
            return m_classicAssignments;
        }
    }

}
