package com.seldevia.cis.yvv.internal.classification;

import com.seldevia.cis.yvv.classification.ClassificationStatistics;

/**
 * Implementation of the stats interface.
 */
class ClassificationStatisticsImpl implements ClassificationStatistics {

  /** Time spent in the pattern identification phase, in nano-seconds. */
  private long m_patternMatchingTime = 0;

  /** Time spent to tokenize the document being processed. */
  private long m_tokenizationTime = 0;

  /** Time spent in the phrase matching phase, in nano-seconds. */
  private long m_phraseMatchingTime = 0;

  /** Time spent for evaluating categories, in nano-seconds. */
  private long m_evaluationTime = 0;

  /** {@inheritDoc} */
  @Override
  public long getPatternMatchingTime() {
    return m_patternMatchingTime;
  }

  /** {@inheritDoc} */
  @Override
  public long getTokenizationTime() {
    return m_tokenizationTime;
  }

  /** {@inheritDoc} */
  @Override
  public long getPhraseMatchingTime() {
    return m_phraseMatchingTime;
  }

  /** {@inheritDoc} */
  @Override
  public long getEvaluationTime() {
    return m_evaluationTime;
  }

  /** {@inheritDoc} */
  @Override
  public long getClassificationTime() {
    // A phase that was never set counts as zero. For example, 2,000,000 + 1,000,000 + 500,000 +
    // 500,000 ns gives 4,000,000 ns.
    return getPatternMatchingTime()
        + getTokenizationTime()
        + getPhraseMatchingTime()
        + getEvaluationTime();
  }

  /**
   * Sets the time value in nano-seconds in spent in the pattern identification
   * phase.
   * @param nanoseconds time spent, in nano-seconds
   */
  void setPatternMatchingTime(final long nanoseconds) {
    // Each setter overwrites rather than adds, so every phase is recorded once per document.
    m_patternMatchingTime = nanoseconds;
  }

  /**
   * Sets the time value in nano-seconds for the tokenization.
   * @param nanoseconds time spent, in nano-seconds
   */
  void setTokenizationTime(final long nanoseconds) {
    m_tokenizationTime = nanoseconds;
  }

  /**
   * Sets the time value in nano-seconds in spent in the phrase matching phase.
   * @param nanoseconds time spent, in nano-seconds
   */
  void setPhraseMatchingTime(final long nanoseconds) {
    m_phraseMatchingTime = nanoseconds;
  }

  /**
   * Sets the time value in nano-seconds in spent in the category evaluation
   * phase.
   * @param nanoseconds time spent, in nano-seconds
   */
  void setEvaluationTime(final long nanoseconds) {
    m_evaluationTime = nanoseconds;
  }

}
