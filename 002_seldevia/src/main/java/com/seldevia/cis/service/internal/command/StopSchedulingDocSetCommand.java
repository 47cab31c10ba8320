package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.StopSchedulingDocsetCommand;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Command for stopping the scheduling of a docset. A docset Id is required. */
public class StopSchedulingDocSetCommand extends ExecutableCommand
    implements
        StopSchedulingDocsetCommand {
    /** Minimum command version supporting the termination timeout and its response. */
    private static final int COMMAND_VERSION_TERMINATION_TIMEOUT = 2;

    /** ID of docset to stop */
    private final String m_docSetId;

    /** Duration in millisecond during which the command will wait for the docset to terminate before timing out. */
    private final long m_terminationTimeout;

    /** Indicates whether the docset has terminated at time the response was sent. */
    private boolean m_docsetTerminated;

    public StopSchedulingDocSetCommand(String docSetId, long terminationTimeout) {
        assert docSetId != null;
        m_docSetId = docSetId;
        m_terminationTimeout = terminationTimeout;
    }

    public String getDocSetId() {
        return m_docSetId;
    }

    public long getTerminationTimeout() {
        return m_terminationTimeout;
    }

    public boolean isDocsetTerminated() {
        return m_docsetTerminated;
    }

    @Override
    public ResponseCommand process(CommandProcessor commandProcessor) {
        Logger.logInfo(this, "Requesting docset " + m_docSetId + " to stop.");
        ResponseCommand response = commandProcessor.stopSchedulingDocSet(this);
        Logger.logInfo(this, "Docset " + m_docSetId + " stopped.");

        // Clients using an older command version only expect a plain acknowledgement
        if (getCommandVersion() < COMMAND_VERSION_TERMINATION_TIMEOUT) {
            response = new AcknowledgementResponse(getCommandId());
        }

        return response;
    }

    @Override
    public void processResponse(ResponseCommand responseCommand) throws ClassCastException {
        // Read additional response fields if supported by client
        if (getCommandVersion() < COMMAND_VERSION_TERMINATION_TIMEOUT) {
            super.processResponse(responseCommand);
            return;
        }

        StopSchedulingDocSetResponse response = (StopSchedulingDocSetResponse)responseCommand;
        m_docsetTerminated = response.isDocsetTerminated();
    }

    @Override
    public boolean isResultReturned() {
        return true;
    }

    @Override
    public String toString() {
        return "Stop docSet (docSetId=" + m_docSetId + ", terminationTimeout=" +
               m_terminationTimeout + ")";
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new InternalSerializationWrapper(this);
    }

    private static class InternalSerializationWrapper
        extends CommandSerializationWrapper<StopSchedulingDocSetCommand> {
        private static final long serialVersionUID = 6245288042207398104L;

        private InternalSerializationWrapper(StopSchedulingDocSetCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(StopSchedulingDocSetCommand command,
                                    ObjectOutputStream out) throws IOException {
            out.writeUTF(command.m_docSetId);
            out.writeLong(command.m_terminationTimeout);
        }

        @Override
        protected StopSchedulingDocSetCommand readCommand(int commandVersion,
                                                          long commandId,
                                                          ObjectInputStream in)
        throws IOException {
            String docSetId = in.readUTF();
            long terminationTimeout = (commandVersion >= COMMAND_VERSION_TERMINATION_TIMEOUT) ? in.readLong() : 0;
            return new StopSchedulingDocSetCommand(docSetId, terminationTimeout);
        }
    }
}
