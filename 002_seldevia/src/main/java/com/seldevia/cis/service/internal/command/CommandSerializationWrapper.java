/*
 * CommandSerializationWrapper gives internal commands a custom Java serialized form. Writing puts
 * the command version and the command id first and then hands the stream to a subclass for the
 * command-specific fields. Reading reverses that order, lets the subclass rebuild the command from
 * the version and id, and sets both values on the result.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

abstract class CommandSerializationWrapper<T extends InternalCommand> implements SerializationWrapper<T> {

    private static final long serialVersionUID = 9658123L;

    /**
     * Replaced by readObject during deserialization, so after reading it holds the command the
     * subclass rebuilt.
     */
    private T m_command;

    CommandSerializationWrapper(T command) {
        m_command = command;
    }

    public T getWrappedObject() {
        return m_command;
    }

    /**
     * Subclass hook that writes only the command-specific fields; version and id are already
     * written.
     */
    protected abstract void writeCommand(T command, ObjectOutputStream out) throws IOException, ClassNotFoundException;
    /**
     * Subclass hook that rebuilds the command; the version is passed in so older field layouts can
     * be read.
     */
    protected abstract T readCommand(int commandVersion, long commandId, ObjectInputStream in) throws IOException, ClassNotFoundException;

    // serialized form: command version, command id, then the command-specific data
    private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {        
        // A zero version or id means the command was never set up for sending, so it is not
        // written.
        assert m_command.getCommandVersion() != 0 : "Command version not set";
        assert m_command.getCommandId() != 0 : "Command id not set";
        out.writeInt(m_command.getCommandVersion());
        out.writeLong(m_command.getCommandId());
        writeCommand(m_command, out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int commandVersion = in.readInt();
        // Versions up to 2 are accepted, matching the highest version CommandVersionNegotiator
        // agrees to.
        assert commandVersion <= 2;
        long commandId = in.readLong();
        m_command = readCommand(commandVersion, commandId, in);
        // Version and id are set after readCommand, so subclasses need not copy them onto the
        // command they return.
        m_command.setCommandVersion(commandVersion);
        m_command.setCommandId(commandId);
    }
}
