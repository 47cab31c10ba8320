/*
 * Reports whether a docset had finished terminating when the stop response was built, linked to
 * the stop command by its id. Its payload is one boolean, written and read by the private wrapper.
 * StopSchedulingDocSetCommand reads this response only for command versions of at least 2; older
 * versions get a plain AcknowledgementResponse instead.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** This response is sent from the CIS server to the client to indicate the docset has been stopped. */
class StopSchedulingDocSetResponse extends ResponseCommand {
    /**
     * True if the docset had terminated when the response was built, false if it was still
     * running.
     */
    private final boolean m_docsetTerminated;

    StopSchedulingDocSetResponse(long originalCommandId, boolean docsetTerminated) {
        super(originalCommandId);
        m_docsetTerminated = docsetTerminated;
    }

    boolean isDocsetTerminated() {
        return m_docsetTerminated;
    }

    @Override
    public String toString() {
        return "Stop scheduling docset response (docsetTerminated=" + m_docsetTerminated + ")";
    }

    @Override
    public SerializationWrapper<StopSchedulingDocSetResponse> getSerializationWrapper() {
        return new ResponseSerializationWrapper(this);
    }

    /** Wrapper to the one and only {@link StopSchedulingDocSetResponse}. */
    private static class ResponseSerializationWrapper
        extends CommandSerializationWrapper<StopSchedulingDocSetResponse> {
        private static final long serialVersionUID = -16428450113684L;

        private ResponseSerializationWrapper(StopSchedulingDocSetResponse response) {
            super(response);
        }

        @Override
        protected void writeCommand(StopSchedulingDocSetResponse response,
                                    ObjectOutputStream output) throws IOException {
            // The whole payload is one boolean, so readCommand must read exactly one boolean back.
            output.writeBoolean(response.m_docsetTerminated);
        }

        @Override
        protected StopSchedulingDocSetResponse readCommand(int commandVersion,
                                                           long commandId,
                                                           ObjectInputStream input)
        throws IOException {
            boolean docsetTerminated = input.readBoolean();
            // The commandId passed in ties the rebuilt response to the stop command it answers.
            return new StopSchedulingDocSetResponse(commandId, docsetTerminated);
        }
    }
}
