package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Command that can be sent to the CIS server to retrieve the CIS server version string. */
public class GetServerVersionStringCommand extends ExecutableCommand
    implements
        com.seldevia.cis.service.command.GetServerVersionStringCommand {
    /** A reserved integer, only written to and read from the serialized form */
    private final int m_reserved;

    /** Server version string retrieved from the server. */
    private String m_serverVersionString = null;

    /** @param reserved A reserved integer, only written to and read from the serialized form */
    public GetServerVersionStringCommand(int reserved) {
        m_reserved = reserved;
    }

    @Override
    public ResponseCommand process(CommandProcessor commandProcessor) {
        return commandProcessor.getServerVersionString(this);
    }

    @Override
    public boolean isResultReturned() {
        return true;
    }

    @Override
    public void processResponse(ResponseCommand responseCommand) {
        ServerVersionStringResponse serverVersionResponse = (ServerVersionStringResponse)responseCommand;
        m_serverVersionString = serverVersionResponse.getServerVersionString();
    }

    @Override
    public String toString() {
        return "CIS server version string: " + m_serverVersionString;
    }

    /** @return the server version string or null if the command has not been executed yet */
    public String getVersionString() {
        return m_serverVersionString;
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new InternalSerializationWrapper(this);
    }

    /** Serialization wrapper for {@link GetServerVersionStringCommand} */
    private static class InternalSerializationWrapper
        extends CommandSerializationWrapper<GetServerVersionStringCommand> {
        private static final long serialVersionUID = 3269266978224931990L;

        private InternalSerializationWrapper(GetServerVersionStringCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(GetServerVersionStringCommand command,
                                    ObjectOutputStream out) throws IOException {
            out.writeInt(command.m_reserved);
        }

        @Override
        protected GetServerVersionStringCommand readCommand(int commandVersion,
                                                            long commandId,
                                                            ObjectInputStream in) throws IOException {
            final int res = in.readInt();
            return new GetServerVersionStringCommand(res);
        }
    }
}
