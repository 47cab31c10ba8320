/*
 * Asks the server to shut down. process forwards the command to the processor's stopServer and
 * returns no response, and isDisconnectionExpected returns true, so losing the connection after
 * this command is the expected outcome. The command has no fields, so its wrapper writes an empty
 * payload and reads back a fresh command.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A command for shutting down the CIS server. This command needs no argument and does not return a result. A disconnection is expected after it. */
public class StopServerCommand extends ExecutableCommand {
    @Override
    public boolean isDisconnectionExpected() {
        // Overrides the inherited false; of the commands here, only this one reports an expected
        // disconnection.
        return true;
    }

    @Override
    public ResponseCommand process(CommandProcessor commandProcessor) {
        commandProcessor.stopServer(this);
        // Returning null matches the inherited isResultReturned value of false.
        return null;
    }

    @Override
    public String toString() {
        return "Stop server";
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new InternalSerializationWrapper(this);
    }

    private static class InternalSerializationWrapper
            extends com.seldevia.cis.service.internal.command.CommandSerializationWrapper<StopServerCommand> {
        private static final long serialVersionUID = 2149893912850226061L;

        private InternalSerializationWrapper(StopServerCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(StopServerCommand command,
                                    ObjectOutputStream out) throws IOException {}

        @Override
        protected StopServerCommand readCommand(int commandVersion,
                                                long commandId,
                                                ObjectInputStream in) throws IOException {
            // A new instance needs no stream data; commandVersion and commandId are not applied to
            // it here.
            return new StopServerCommand();
        }
    }
}
