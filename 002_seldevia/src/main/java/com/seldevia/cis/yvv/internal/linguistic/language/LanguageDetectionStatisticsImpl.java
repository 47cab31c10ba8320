/*
 * Holds the time taken by one language detection, as the nanosecond difference measured by
 * LanguageDetector.detectLanguage.
 */
package com.seldevia.cis.yvv.internal.linguistic.language;

import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;

class LanguageDetectionStatisticsImpl implements LanguageDetectionStatistics {

  private final long m_languageDetectionTime;

  //--------------------------------------------------------------------------
  //  Constructor
  //--------------------------------------------------------------------------

  LanguageDetectionStatisticsImpl(final long time) {
    // Stored without checks; zero is possible when no detection work was done.
    m_languageDetectionTime = time;
  }

  //--------------------------------------------------------------------------
  //  LanguageDetectionStatistics Methods
  //--------------------------------------------------------------------------

  public long getLanguageDetectionTime() {
    return m_languageDetectionTime;
  }
}
