/*
 * Answers a docset info request with the docset's name and whether classic assignments are
 * enabled, or with no name when the docset was not found. Serialization writes a presence flag
 * and, only when a name exists, the name and the boolean. Reading mirrors this and picks the
 * matching constructor.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** This response is sent in reply to the {@link GetDocsetInfoCommand}. */
class GetDocsetInfoResponse extends ResponseCommand {

    /** The name of the docset. */
    private final String m_name;

    /** If classic assignments are enabled for the docset. */
    private final boolean m_classicAssignments;

    /** Constructs the response for a docset id that could not be found. In that case there is no {@link #m_name}. */
    GetDocsetInfoResponse(long originalCommandId) {
        // The flag is forced to false because it has no meaning without a docset.
        this(originalCommandId, null, false);
    }

    GetDocsetInfoResponse(long originalCommandId, String name, boolean classicAssignments) {
        super(originalCommandId);
        m_name = name;
        m_classicAssignments = classicAssignments;
    }

    String getDocsetName() {
        return m_name;
    }

    boolean isClassicAssignmentEnabled() {
        return m_classicAssignments;
    }

    @Override
    public SerializationWrapper<GetDocsetInfoResponse> getSerializationWrapper() {
        return new GetDocsetInfoResponseWrapper(this);
    }

    private static class GetDocsetInfoResponseWrapper extends CommandSerializationWrapper<GetDocsetInfoResponse> {
        private static final long serialVersionUID = -3773287207510833584L;

        private GetDocsetInfoResponseWrapper(GetDocsetInfoResponse response) {
            super(response);
        }

        @Override
        protected void writeCommand(GetDocsetInfoResponse response, ObjectOutputStream output) throws IOException {
            // A null name selects the not-found form; for example, a missing docset is written as
            // a single false and nothing else.
            boolean hasData = response.m_name != null;
            output.writeBoolean(hasData);

            if (hasData) {
                output.writeUTF(response.m_name);
                // The boolean is written only alongside the name, so a not-found response never
                // carries it.
                output.writeBoolean(response.m_classicAssignments);
            }
        }

        @Override
        protected GetDocsetInfoResponse readCommand(int commandVersion, long commandId, ObjectInputStream input) throws IOException {
            boolean hasData = input.readBoolean();
            // Read order must match writeCommand: flag, then name, then boolean.
            if (hasData) {
                String name = input.readUTF();
                boolean assign = input.readBoolean();
                return new GetDocsetInfoResponse(commandId, name, assign);
            }
            else {
                // Rebuilds the not-found form, so getDocsetName returns null and
                // isClassicAssignmentEnabled returns false.
                return new GetDocsetInfoResponse(commandId);
            }
        }
    }
}
