package com.seldevia.cis.service.internal.command;

/** Base abstract class for executable commands. */
public abstract class ExecutableCommand extends InternalCommand {
    /** Determines whether this command has a non-null result. @return true if this command will return a non-null result. */
    public boolean isResultReturned() {
        return false;
    }

    /** Determines whether a disconnection from the server for this command is expected. @return true if disconnection after this command is an expected
     * behavior */
    public boolean isDisconnectionExpected() {
        return false;
    }

    /** Executes this command and returns the response.
     * @param commandProcessor object responsible for processing this command
     * @return the result of this command (null if {@link #isResultReturned()} returns false) */
    public abstract ResponseCommand process(CommandProcessor commandProcessor);

    /** Processes the response command returned by {@link #process(CommandProcessor)}. By default the response is expected to be an
     * {@link AcknowledgementResponse}.
     * @param responseCommand the command to process
     * @throws ClassCastException if the response command type does not match the expected response type from {@link #process(CommandProcessor)} */
    public void processResponse(ResponseCommand responseCommand) throws ClassCastException {
        AcknowledgementResponse acknowledgementCmd = (AcknowledgementResponse)responseCommand;
        assert acknowledgementCmd != null;
    }
}
