/*
 * Command that classifies one document and exposes any processing error, per-assignment category,
 * confidence, strength and target attribute by index, and named properties.
 */
package com.seldevia.cis.service.command;

import java.util.Iterator;

public interface ClassifyDocumentCommand
    extends Command
{

    enum AssignmentStrength {
        NOT_ASSIGNED, CANDIDATE_ASSIGN, ON_TARGET_ASSIGN
    }

    boolean hasProcessingError();

    Exception getProcessingException();

    int getAssignmentCount();

    String getCategoryName(int i);

    String getCategoryId(int i);

    int getAssignmentConfidence(int i);

    AssignmentStrength getAssignmentStrength(int i);

    String getTargetAttribute(int i);

    Iterator<String> getPropertyNames();

    String getPropertyValue(String i);

}
