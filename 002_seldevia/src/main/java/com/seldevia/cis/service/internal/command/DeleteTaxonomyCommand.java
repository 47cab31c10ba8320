/*
 * Carries one taxonomy id from client to server, where process hands the command to the
 * processor's deleteTaxonomy and returns no response object. Serialization goes through a private
 * wrapper that writes only the id as a UTF string and rebuilds the command from that string on
 * read.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.shared.util.SerializationWrapper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Command for taxonomy deletion. A taxonomy id is required for deletion. */
public class DeleteTaxonomyCommand extends ExecutableCommand {
    /** ID of taxonomy to delete */
    private final String m_taxonomyId;

    public DeleteTaxonomyCommand(String taxonomyId) {
        // The id must be non-null: the assertion checks it only when assertions are enabled, and
        // writeCommand later passes it to writeUTF, which cannot take null.
        assert taxonomyId != null;
        m_taxonomyId = taxonomyId;
    }

    public String getTaxonomyId() {
        return m_taxonomyId;
    }

    @Override
    public ResponseCommand process(CommandProcessor commandProcessor) {
        commandProcessor.deleteTaxonomy(this);
        // No response object is produced, which matches the inherited isResultReturned value of
        // false.
        return null;
    }

    @Override
    public String toString() {
        return "Delete taxonomy (taxonomyId=" + m_taxonomyId + ")";
    }

    @Override
    public SerializationWrapper<? extends InternalCommand> getSerializationWrapper() {
        return new InternalSerializationWrapper(this);
    }

    private static class InternalSerializationWrapper
            extends com.seldevia.cis.service.internal.command.CommandSerializationWrapper<DeleteTaxonomyCommand> {
        private static final long serialVersionUID = 2246596941503638432L;

        private InternalSerializationWrapper(DeleteTaxonomyCommand command) {
            super(command);
        }

        @Override
        protected void writeCommand(DeleteTaxonomyCommand command,
                                    ObjectOutputStream out) throws IOException {
            // The payload is just the id string, so readCommand has exactly one value to consume.
            out.writeUTF(command.m_taxonomyId);
        }

        @Override
        protected DeleteTaxonomyCommand readCommand(int commandVersion,
                                                    long commandId,
                                                    ObjectInputStream in) throws IOException {
            // Reads back the single string written by writeCommand.
            String taxonomyId = in.readUTF();
            return new DeleteTaxonomyCommand(taxonomyId);
        }
    }
}
