package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** This command is used to negotiate the version of the client-server commands. The client sends its maximum supported version and the response
 * carries the server's maximum version and the negotiated version. */
public class NegotiateVersionCommand extends ExecutableCommand {
    /** Maximum version supported by this CIS client. */
    private final int m_maxClientVersion;

    /** Maximum version supported by the server. */
    private int m_maxServerVersion;

    /** The version that each commands must use. It will be set if the server replies to this command. */
    private int m_negotiatedVersion;

    public NegotiateVersionCommand() {
        this(InternalCommand.COMMANDS_VERSION);
    }

    private NegotiateVersionCommand(int maxVersion) {
        assert maxVersion > 0;
        m_maxClientVersion = maxVersion;
        m_maxServerVersion = 0;
        m_negotiatedVersion = 0;
    }

    /** @return the maximum version supported by this CIS client. */
    public int getMaxClientVersion() {
        return m_maxClientVersion;
    }

    /** @return the maximum version supported by the server (zero if the version negotiation has not yet been done). */
    public int getMaxServerVersion() {
        return m_maxServerVersion;
    }

    /** @return the negotiated version (zero if the version negotiation has not yet been done). */
    public int getNegotiatedVersion() {
        return m_negotiatedVersion;
    }

    @Override
    public ResponseCommand process(CommandProcessor commandProcessor) {
        return commandProcessor.negotiateVersion(this);
    }

    @Override
    public boolean isResultReturned() {
        return true;
    }

    @Override
    public void processResponse(ResponseCommand responseCommand) {
        VersionNegotiationResponse versionNegotiationResponse =
            (VersionNegotiationResponse)responseCommand;
        m_maxServerVersion = versionNegotiationResponse.getMaxServerVersion();
        m_negotiatedVersion = versionNegotiationResponse.getNegotiatedVersion();
    }

    @Override
    public String toString() {
        return "Version negotiation (maxVersion=" + m_maxClientVersion + ")";
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new InternalSerializationWrapper(this);
    }

    private static class InternalSerializationWrapper
            extends CommandSerializationWrapper<NegotiateVersionCommand> {
        private static final long serialVersionUID = 6625574059775388593L;

        private InternalSerializationWrapper(NegotiateVersionCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(NegotiateVersionCommand command,
                                    ObjectOutputStream out) throws IOException {
            out.writeInt(command.m_maxClientVersion);
        }

        @Override
        protected NegotiateVersionCommand readCommand(int commandVersion,
                                                      long commandId,
                                                      ObjectInputStream in) throws IOException {
            int maxVersion = in.readInt();
            return new NegotiateVersionCommand(maxVersion);
        }

    }
}
