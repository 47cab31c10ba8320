/*
 * A response that carries only the id of the command it answers. Its serialization wrapper writes
 * no body of its own and rebuilds the response from the command id handed to readCommand.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class AcknowledgementResponse extends ResponseCommand {
  public AcknowledgementResponse(long originalCommandId) {
    super(originalCommandId);
  }

  public String toString() {
    return "Acknowledgement";
  }

  public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
    return new ResponseSerializationWrapper(this);
  }
  

  private static class ResponseSerializationWrapper extends CommandSerializationWrapper<AcknowledgementResponse> {
    private static final long serialVersionUID = 6857790711789598180L;

    private ResponseSerializationWrapper(AcknowledgementResponse response) {
      super(response);
    }

    protected void writeCommand(AcknowledgementResponse command, ObjectOutputStream out) {
      // no additional state to serialize
    }

    /**
     * The commandId supplied here becomes the original command id again, so a round trip keeps
     * exactly that one value and nothing else.
     */
    protected AcknowledgementResponse readCommand(int commandVersion, long commandId, ObjectInputStream in) {
      return new AcknowledgementResponse(commandId);
    }
  }
}
