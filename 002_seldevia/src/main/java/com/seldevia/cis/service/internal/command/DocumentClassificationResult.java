/*
 * Holds the outcome of classifying one document as a response tied to the original command id: a
 * list of category assignments, an optional string property map and an optional exception raised
 * while processing. The package constructor starts with an empty list that addCategoryAssignment
 * fills, while the private one adopts a list read from the stream. The private wrapper serializes
 * the list, then a flag and the map, then a flag and the exception, and readCommand must consume
 * them in that same order.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Represents a classification result. Results are represented as a list of {@link CategoryAssignmentResult} and the command id of the original
 * command. */
class DocumentClassificationResult extends ResponseCommand {
    /** List of resulting category assignments */
    private final List<CategoryAssignmentResult> m_categoryAssignmentResults;

    /**
     * Null until setProperties is called; in that case the wrapper writes a false flag and skips
     * the map.
     */
    private Map<String, String> m_properties;

    /**
     * Null means processing succeeded, and hasProcessingError tests exactly this.
     */
    private Exception m_processingException;

    DocumentClassificationResult(long originalCommandId) {
        // An ArrayList is used so that addCategoryAssignment can append to it.
        this(originalCommandId, new ArrayList<CategoryAssignmentResult>());
    }

    private DocumentClassificationResult(long originalCommandId,
                                         List<CategoryAssignmentResult> categoryAssignmentResults) {
        super(originalCommandId);
        m_categoryAssignmentResults = categoryAssignmentResults;
    }

    /** Adds a {@link CategoryAssignmentResult} to this result */
    void addCategoryAssignment(CategoryAssignmentResult categoryAssignmentResult) {
        m_categoryAssignmentResults.add(categoryAssignmentResult);
    }

    /** Returns the {@link List} of {@link CategoryAssignmentResult} results. */
    List<CategoryAssignmentResult> getCategoryAssignments() {
        // Returns the field itself rather than a copy, so changes made through it show in this
        // result and in what gets serialized.
        return m_categoryAssignmentResults;
    }

    void setProperties(Map<String, String> properties) {
        // The map is written with writeObject, which needs a Serializable object; the assertion
        // catches a non-serializable map early, but only when assertions are enabled.
        assert properties instanceof Serializable : "The properties map must be serializable";
        m_properties = properties;
    }

    Map<String, String> getProperties() {
        return m_properties;
    }

    void setProcessingException(Exception processingException) {
        m_processingException = processingException;
    }

    boolean hasProcessingError() {
        return m_processingException != null;
    }

    Exception getProcessingException() {
        return m_processingException;
    }

    @Override
    public String toString() {
        // Reports only the number of assignments, not their contents.
        return "Classification result (nb cat.assign=" + m_categoryAssignmentResults.size() + ")";
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new ResultSerializationWrapper(this);
    }

    private static class ResultSerializationWrapper
            extends CommandSerializationWrapper<DocumentClassificationResult> {
        private static final long serialVersionUID = 6358670435331195527L;

        private ResultSerializationWrapper(DocumentClassificationResult response) {
            super(response);
        }

        @Override
        protected void writeCommand(DocumentClassificationResult response,
                                    ObjectOutputStream out) throws IOException {
            // The list is written as one object, so every element in it must be serializable too.
            out.writeObject(response.m_categoryAssignmentResults);
            // A boolean flag precedes each optional field so the reader knows whether an object
            // follows. For example, with no properties and no exception the stream holds the list,
            // then false, then false.
            boolean hasProperties = response.m_properties != null;
            out.writeBoolean(hasProperties);
            if (hasProperties) {
                out.writeObject(response.m_properties);
            }
            boolean hasProcessingException = response.getProcessingException() != null;
            out.writeBoolean(hasProcessingException);
            if (hasProcessingException) {
                out.writeObject(response.getProcessingException());
            }
        }

        @Override
        protected DocumentClassificationResult readCommand(int commandVersion,
                                                           long commandId,
                                                           ObjectInputStream in)
        throws IOException, ClassNotFoundException {
            // Fields are read in write order: list, properties flag and map, exception flag and
            // exception. Reading them out of order would misread a boolean as an object.
            List<CategoryAssignmentResult> categoryAssignmentResults =
                (List<CategoryAssignmentResult>)in.readObject();
            DocumentClassificationResult response =
                new DocumentClassificationResult(commandId, categoryAssignmentResults);
            boolean hasProperties = in.readBoolean();
            if (hasProperties) {
                response.setProperties((Map<String, String>)in.readObject());
            }
            boolean hasProcessingException = in.readBoolean();
            Exception processingException = hasProcessingException ? (Exception) in.readObject() : null;
            // The exception is set only when the flag was true; otherwise the field stays null and
            // hasProcessingError returns false.
            if (hasProcessingException) {
                response.setProcessingException(processingException);
            }
            return response;
        }
    }
}
