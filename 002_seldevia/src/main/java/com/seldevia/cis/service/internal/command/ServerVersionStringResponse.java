/*
 * Carries the server's version string back to the command that asked for it, tagged with that
 * command's id through ResponseCommand. The string is required to be non-null and is serialized as
 * one UTF value. readCommand reads that value back to rebuild the response under the command id it
 * is given.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Response to the {@link GetServerVersionStringCommand}. This basically represents the version response string. */
public class ServerVersionStringResponse extends ResponseCommand {
    /** Result of the command = the CIS server version string. */
    private final String m_versionString;

    /** @param versionString the server version string */
    public ServerVersionStringResponse(long originalCommandId, String versionString) {
        super(originalCommandId);
        // Non-null is enforced only when assertions are enabled, and the wrapper's writeUTF cannot
        // write a null string.
        assert versionString != null;
        m_versionString = versionString;
    }

    /**
     * Package-private: GetServerVersionStringCommand.processResponse reads the result through this
     * getter.
     */
    String getServerVersionString() {
        return m_versionString;
    }

    @Override
    public String toString() {
        return "CIS server version string: " + m_versionString;
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new ResponseSerializationWrapper(this);
    }

    /** Serialization wrapper to the one and only {@link ServerVersionStringResponse} */
    private static class ResponseSerializationWrapper
            extends com.seldevia.cis.service.internal.command.CommandSerializationWrapper<ServerVersionStringResponse> {
        private static final long serialVersionUID = -2219297179069024538L;

        private ResponseSerializationWrapper(ServerVersionStringResponse response) {
            super(response);
        }

        @Override
        protected void writeCommand(ServerVersionStringResponse response,
                                    ObjectOutputStream out) throws IOException {
            // writeUTF uses modified UTF-8 with a two-byte length prefix, so the encoded string
            // must fit in 65535 bytes or a UTFDataFormatException is thrown.
            out.writeUTF(response.m_versionString);
        }

        @Override
        protected ServerVersionStringResponse readCommand(int commandVersion,
                                                          long commandId,
                                                          ObjectInputStream in) throws IOException, ClassNotFoundException {
            String serverVersionString = in.readUTF();
            // The commandId given to readCommand links the rebuilt response to the original
            // command; it is not part of the payload written above.
            return new ServerVersionStringResponse(commandId, serverVersionString);
        }
    }
}
