/*
 * Base class for reusable detectors. Its constructor validates the linguistic properties, and
 * detectLanguage wraps the subclass's detectLanguageInternal. If the DocInfo already carries a
 * language, detection is skipped and that language is reported as a success. Otherwise the
 * detected language, possibly null, is written back to the DocInfo. A LinguisticException is never
 * thrown to the caller; it becomes an error status in the result, and elapsed time is recorded
 * either way.
 */
package com.seldevia.cis.yvv.internal.linguistic.language;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.internal.linguistic.LinguisticProperty;
import com.seldevia.cis.yvv.linguistic.Language;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionStatistics;
import com.seldevia.cis.yvv.linguistic.LinguisticException;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;
import com.seldevia.cis.yvv.util.DeInitializable;

/**
 * LanguageDetector's are intentionally constructed to be reusable: a same instance of a LanguageDetector
 * can be requested to detect language on any number of documents.
 */
public abstract class LanguageDetector implements DeInitializable {

  //--------------------------------------------------------------------------
  //  Constructor
  //--------------------------------------------------------------------------

  protected LanguageDetector(final CISProperties props) throws ConfigurationException {
    LinguisticProperty.validate(props);
  }

  //--------------------------------------------------------------------------

  public LanguageDetectionResult detectLanguage(final DocInfo docInfo, final CharSequence text) {
    // The timing covers the whole call, including the status creation and the DocInfo update.
    final long startTime = System.nanoTime();
    ProcessingStatus detectionStatus = ProcessingStatusFactory.createSuccessStatus(Module.LANGUAGE_DETECTION);

    Language docLanguage = docInfo.getLanguage();
    if (docLanguage == null) {
      try {
        docLanguage = detectLanguageInternal(text);
        // A null result is stored too, so a later call with the same DocInfo runs detection again.
        docInfo.setLanguage(docLanguage);
      } catch (final LinguisticException e) {
        // The failure replaces the success status; docLanguage stays null and the result is still
        // returned normally.
        detectionStatus = ProcessingStatusFactory.createIssueStatus(Module.LANGUAGE_DETECTION, Status.ERROR,
            e.getIssue(), e.getMessage());
      }
    }

    final LanguageDetectionStatistics stats = new LanguageDetectionStatisticsImpl(System.nanoTime() - startTime);

    if (Logger.isDebugEnabled(LanguageDetector.class)) {
      Logger.logDebug(LanguageDetector.class, "Detected language for doc [" + docInfo.getDocName() + "]: " + docLanguage);
    }

    // The document name serves as the result's doc info string.
    return new LanguageDetectionResultImpl(docInfo.getDocName(), detectionStatus, docLanguage, stats);
  }

  abstract protected Language detectLanguageInternal(final CharSequence text) throws LinguisticException;
}
