/*
 * Carries the outcome of one language detection. The document info and processing status go to the
 * base class, while the detected language and the timing statistics are kept here; the language
 * may be null.
 */
package com.seldevia.cis.yvv.internal.linguistic.language;

import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;
import com.seldevia.cis.yvv.status.ProcessingStatus;

class LanguageDetectionResultImpl extends AbstractResultStatus implements LanguageDetectionResult {
  private final Language m_detectedLanguage;
  private final LanguageDetectionStatistics m_stats;

  //--------------------------------------------------------------------------
  //  Constructor
  //--------------------------------------------------------------------------

  LanguageDetectionResultImpl(final String docInfo, final ProcessingStatus status, final Language detectedLanguage, final LanguageDetectionStatistics stats) {
    super(docInfo, status);

    // Stats must be non-null because getStatsSummary reads the detection time from it.
    assert stats != null;

    // Null when the text was too short or detection failed.
    m_detectedLanguage = detectedLanguage;
    m_stats = stats;
  }

  //--------------------------------------------------------------------------
  //  LanguageDetectionResult Methods
  //--------------------------------------------------------------------------

  public Language getDetectedLanguage() {
    return m_detectedLanguage;
  }

  public LanguageDetectionStatistics getStats() {
    return m_stats;
  }

  public String getStatsSummary() {
    // For example, doc info "a.txt" and a 1500 ns detection give "Statistics (ns) for document
    // [a.txt], lang.detection=1500".
    return new StringBuilder("Statistics (ns) for document [")
        .append(getDocInfo()).append("]")
        .append(", lang.detection=").append(m_stats.getLanguageDetectionTime())
        .toString();
  }
}
