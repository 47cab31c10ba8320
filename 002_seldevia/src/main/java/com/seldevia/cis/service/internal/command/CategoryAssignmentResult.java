/*
 * Holds one category assignment from a document classification: the category name and id, a
 * confidence number, a strength and a target attribute, all fixed at construction.
 */
package com.seldevia.cis.service.internal.command;

import com.seldevia.cis.service.command.ClassifyDocumentCommand;

import java.io.Serializable;

class CategoryAssignmentResult implements Serializable {
  private final String m_name;
  private final String m_id;
  /**
   * Stored exactly as given, with no range or scale check anywhere in this class.
   */
  private final int m_assignmentConfidence;
  private final ClassifyDocumentCommand.AssignmentStrength m_assignmentStrength;
  private final String m_targetAttribute;

  /**
   * Every argument except the confidence must be non-null. The asserts enforce this only when
   * assertions are enabled, so otherwise a null is stored silently and surfaces later in the
   * getters' callers.
   */
  CategoryAssignmentResult(String name,
                           String id,
                           int assignmentConfidence,
                           ClassifyDocumentCommand.AssignmentStrength assignmentStrength,
                           String targetAttribute) {
    assert name != null;
    assert id != null;
    assert assignmentStrength != null;
    assert targetAttribute != null;
    m_name = name;
    m_id = id;
    m_assignmentConfidence = assignmentConfidence;
    m_assignmentStrength = assignmentStrength;
    m_targetAttribute = targetAttribute;  }

  public String getName() { return m_name; }

  public String getId() { return m_id; }

  public int getAssignmentConfidence() { return m_assignmentConfidence; }

  public ClassifyDocumentCommand.AssignmentStrength getAssignmentStrength() { return m_assignmentStrength; }

  public String getTargetAttribute() { return m_targetAttribute; }
}
