package com.seldevia.cis.service.internal.command;

/** An abstract base class for response commands. A response command answers an executable command and carries the id of that original command. */
public abstract class ResponseCommand extends InternalCommand {
    /** Initiates this response command using the id of the original executable command. */
    protected ResponseCommand(long originalCommandId) {
        setCommandId(originalCommandId);
    }
}
