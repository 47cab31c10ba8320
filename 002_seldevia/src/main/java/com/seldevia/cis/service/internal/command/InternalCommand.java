package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.Command;
import com.seldevia.cis.shared.util.SerializationWrapper;

/** Base abstract class for the internal commands. An internal command carries a version, used when the command depends on the CIS protocol
 * version, and an id, which lets a response command be matched to the command that triggered it. */
public abstract class InternalCommand implements Command {
    /** Version of the CIS protocol. */
    public static final int COMMANDS_VERSION = 2;

    /** Version of the command to be communicated between client and server. */
    private int m_commandVersion;

    /** ID of the command. */
    private long m_commandId;

    public void setCommandVersion(int commandVersion) {
        m_commandVersion = commandVersion;
    }

    public int getCommandVersion() {
        return m_commandVersion;
    }

    public void setCommandId(long commandId) {
        m_commandId = commandId;
    }

    public long getCommandId() {
        return m_commandId;
    }

    /** @return the wrapper to use for serialization of this command */
    public abstract SerializationWrapper<? extends InternalCommand> getSerializationWrapper();
}
