package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.ClassificationStatistics;
import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.util.List;

/**
 * Implementation of the {@link ClassificationResult} interface.
 */
class ClassificationResultImpl extends AbstractResultStatus implements ClassificationResult {

  /** List of category assignments. */
  private final List<CategoryAssignment> m_categoryAssignments;
  /** Classification statistics. */
  private final ClassificationStatistics m_stats;
  /** Classification details. */
  private final ClassificationDetails m_details;

  /**
   * Creates a {@link ClassificationResultImpl} object.
   * @param docInfo the information about the processed document.
   * @param status the completion status.
   * @param categoryAssignments the list of category assignments resulting from
   *          the categorization of the document.
   * @param stats the statistics of a categorizer session.
   * @param details classification details.
   */
  ClassificationResultImpl(
      final String docInfo,
      final ProcessingStatus status,
      final List<CategoryAssignment> categoryAssignments,
      final ClassificationStatistics stats,
      final ClassificationDetails details) {
    super(docInfo, status);
    assert categoryAssignments != null;
    assert stats != null;
    m_categoryAssignments = categoryAssignments;
    m_stats = stats;
    // Details may be null when recording was not requested.
    m_details = details;
  }

  /** {@inheritDoc} */
  @Override
  public List<CategoryAssignment> getCategoryAssignments() {
    // The list is returned as given, without a copy.
    return m_categoryAssignments;
  }

  /** {@inheritDoc} */
  @Override
  public ClassificationStatistics getStats() {
    return m_stats;
  }

  /** {@inheritDoc} */
  @Override
  public ClassificationDetails getDetails() {
    return m_details;
  }

  /** {@inheritDoc} */
  @Override
  public String getStatsSummary() {
    // All times are in nanoseconds. The classification figure is the sum of the four phase times
    // listed after it.
    return new StringBuilder("Statistics (ns) for document [")
        .append(getDocInfo())
        .append("]")
        .append(", classification=").append(m_stats.getClassificationTime())
        .append(", pattern=").append(m_stats.getPatternMatchingTime())
        .append(", tokenization=").append(m_stats.getTokenizationTime())
        .append(", phrase=").append(m_stats.getPhraseMatchingTime())
        .append(", evaluation=").append(m_stats.getEvaluationTime())
        .toString();
  }

}
