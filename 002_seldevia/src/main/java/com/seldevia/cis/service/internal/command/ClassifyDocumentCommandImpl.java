/*
 * Requests classification of one document, optionally scoped to a document set, and then exposes
 * the reply through the ClassifyDocumentCommand accessors. process passes the command to
 * CommandProcessor.classifyDocument. The DocumentClassificationResult later handed to
 * processResponse is stored, and every result accessor reads it, so processResponse must come
 * first. Serialization carries only docId and docSetId.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.ClassifyDocumentCommand;
import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

public class ClassifyDocumentCommandImpl extends ExecutableCommand implements ClassifyDocumentCommand {

  private final String m_docId;
  private final String m_docSetId;
  /**
   * Null until processResponse stores the reply, so the accessors below throw NullPointerException
   * if called before then.
   */
  private DocumentClassificationResult m_classificationResponse;

  public ClassifyDocumentCommandImpl(String docId, String docSetId) {
    assert docId != null;
    m_docId = docId;
    m_docSetId = docSetId;
    m_classificationResponse = null;
  }

  public String getDocId() { return m_docId; }

  public String getDocSetId() { return m_docSetId; }

  /**
   * True, because this command expects a reply, which processResponse receives.
   */
  public boolean isResultReturned() { return true; }

  public ResponseCommand process(CommandProcessor commandProcessor) {
    return commandProcessor.classifyDocument(this);
  }

  /**
   * A reply of any other ResponseCommand type throws ClassCastException before the assignment
   * happens, leaving the previous value unchanged.
   */
  public void processResponse(ResponseCommand responseCommand) throws ClassCastException {
    m_classificationResponse = (DocumentClassificationResult) responseCommand;
  }

  public String toString() {
    return "Classify document (docId=" + m_docId +
            ", docSetId=" + m_docSetId + ")";
  }


  //// DocumentClassificationResponse behavior ////////////////////////////////

  public boolean hasProcessingError() {
    return m_classificationResponse.hasProcessingError();
  }

  public Exception getProcessingException() {
    return m_classificationResponse.getProcessingException();
  }

  public int getAssignmentCount() {
    return m_classificationResponse.getCategoryAssignments().size();
  }

  /**
   * Valid indexes run from 0 to getAssignmentCount() - 1. Each list element is cast to
   * CategoryAssignmentResult, and the next four accessors read the same element in the same way.
   */
  public String getCategoryName(int assignmentIndex) {
    return ((CategoryAssignmentResult) m_classificationResponse.getCategoryAssignments().get(assignmentIndex)).getName();
  }

  public String getCategoryId(int assignmentIndex) {
    return ((CategoryAssignmentResult) m_classificationResponse.getCategoryAssignments().get(assignmentIndex)).getId();
  }

  public int getAssignmentConfidence(int assignmentIndex) {
    return ((CategoryAssignmentResult) m_classificationResponse.getCategoryAssignments().get(assignmentIndex)).getAssignmentConfidence();
  }

  public AssignmentStrength getAssignmentStrength(int assignmentIndex) {
    return ((CategoryAssignmentResult) m_classificationResponse.getCategoryAssignments().get(assignmentIndex)).getAssignmentStrength();
  }

  public String getTargetAttribute(int assignmentIndex) {
    return ((CategoryAssignmentResult) m_classificationResponse.getCategoryAssignments().get(assignmentIndex)).getTargetAttribute();
  }

  public Iterator<String> getPropertyNames() {
    return m_classificationResponse.getProperties().keySet().iterator();
  }

  /**
   * A name that is absent gives null, and a value that is not a String would throw
   * ClassCastException.
   */
  public String getPropertyValue(String propertyName) {
    return (String) m_classificationResponse.getProperties().get(propertyName);
  }


  public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
    return new InternalSerializationWrapper(this);
  }

  private static class InternalSerializationWrapper extends CommandSerializationWrapper<ClassifyDocumentCommandImpl> {
    private static final long serialVersionUID = 110788585573266944L;

    private InternalSerializationWrapper(ClassifyDocumentCommandImpl command) {
      super(command);
    }

    /**
     * docSetId may be null and writeUTF cannot take null, so a boolean flag records whether a
     * docSetId follows docId. Each string must encode to at most 65535 bytes.
     */
    protected void writeCommand(ClassifyDocumentCommandImpl command, ObjectOutputStream out) throws IOException {
      out.writeUTF(command.m_docId);
      boolean hasDocSetId = command.m_docSetId != null;
      out.writeBoolean(hasDocSetId);
      if(hasDocSetId) {
        out.writeUTF(command.m_docSetId);
      }
    }

    /**
     * Reads in the order written. For example, a false flag yields docSetId null and nothing more
     * is read. The command is rebuilt with no response stored.
     */
    protected ClassifyDocumentCommandImpl readCommand(int commandVersion, long commandId, ObjectInputStream in) throws IOException {
      String docId;
      String docSetId;

      docId = in.readUTF();
      boolean hasDocSetId = in.readBoolean();
      docSetId = hasDocSetId ? in.readUTF() : null;

      ClassifyDocumentCommand command = new ClassifyDocumentCommandImpl(docId, docSetId);

      return (ClassifyDocumentCommandImpl) command;
    }
  }
}
