/*
 * Runs one document extractor on one document, wraps the call in crash-controller bookkeeping,
 * times it, and packages the outcome with the appender's buffer and the document properties into a
 * result. Documents that the crash controller has excluded are skipped with a warning status, and
 * their extractor is not called. A static one-shot flag, set through
 * orderFatalError_FOR_TEST_ONLY, makes the next extraction throw before the extractor runs, which
 * exercises crash handling.
 */
package com.seldevia.cis.yvv.internal.extraction;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.CrashController;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.extraction.DocExtractor;
import com.seldevia.cis.yvv.extraction.TextAppender;
import com.seldevia.cis.yvv.status.Issue;
import com.seldevia.cis.yvv.status.Module;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;
import com.seldevia.cis.yvv.status.Status;

public class TextExtractor {

  /**
   * The same constant status is returned for every excluded document.
   */
  private static final ProcessingStatus EXCLUDED_DOC_PROCESSING_STATUS = ProcessingStatusFactory.createIssueStatus(Module.TEXT_EXTRACTION, Status.WARNING, Issue.EXCLUSION_EXCLUDED_DOCUMENT);

  /** Only used for YVV testing purposes. */
  private static volatile boolean s_fatalErrorOrdered = false;
  
  
  public DocExtractionResultImpl extractText(DocInfo docInfo, DocExtractor docExtractor, TextAppender textAppender) {
    DocExtractionStatisticsImpl stats = new DocExtractionStatisticsImpl(docExtractor.getExtractorName());
    ProcessingStatus extractionStatus;

    CrashController crashController = CrashController.access();
    if (crashController.isDocExcluded(docInfo)) {
      if (Logger.isWarnEnabled(this))
        Logger.logWarn(this, "Document " + docInfo.getDocName() + " is excluded from processing. Skipping analysis.");
      extractionStatus = EXCLUDED_DOC_PROCESSING_STATUS;
    }
    else {
      // The risky section opens before both the simulated failure and the real extract call, and
      // closes in finally. An exception from either one therefore still ends the section before it
      // reaches the caller.
      crashController.startingRiskyProcessing(docInfo, Module.TEXT_EXTRACTION.toString());

      try {
        simulateFatalErrorIfOrdered();
        
        // Duration is measured in nanoseconds. For excluded documents the time is never set on
        // stats.
        long startTime = System.nanoTime();

        extractionStatus = docExtractor.extract(textAppender, docInfo.getProperties());

        stats.setTextExtractionTime(System.nanoTime() - startTime);
      }
      finally {
        crashController.endingRiskyProcessing(docInfo);
      }
    }

    // The result refers to the appender's buffer and the document's property map as they stand
    // after extraction. For excluded documents these hold whatever the caller passed in.
    DocExtractionResultImpl status = new DocExtractionResultImpl(docInfo.getDocName(), extractionStatus, textAppender.getTextBuffer(), docInfo.getProperties(), stats);

    if (Logger.isActivityEnabled(Logger.ActivityLevel.DETAILED)) {
      logActivity(status, docExtractor);
    }
    if (Logger.isDebugEnabled(this)) {
      if (status.getStatus().getStatus() == Status.SUCCESS) {
        Logger.logDebug(this, "Extraction of " + docInfo.getDocName() + ", length = " + status.getExtractedTextLength() + " chars");
      }
      else {
        Logger.logDebug(this, "Extraction of " + docInfo.getDocName() + ", status = " + status.getStatus().getStatus());
      }
    }

    return status;
  }


  private void logActivity(DocExtractionResultImpl status, DocExtractor docExtractor) {
    StringBuilder messageBuilder = new StringBuilder();

    messageBuilder.append("Text extraction on ").append(status.getDocInfo());
    messageBuilder.append(", status=").append(status.getStatus().getStatus());
    // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000 ns is logged as 2.5 ms.
    messageBuilder.append(", time=").append(status.getStats().getTextExtractionTime() / 1000000d).append(" ms");
    messageBuilder.append(", extractor=").append(docExtractor.getExtractorName());
    messageBuilder.append(", extracted text length=").append(status.getExtractedTextLength()).append(" chars");
    messageBuilder.append(", binary size=").append(docExtractor.getDocBinarySize()).append(" bytes");

    Logger.logActivity(Logger.ActivityLevel.DETAILED, messageBuilder.toString());
  }


  /**
   * Indicates that a fatal error is simulated the next time.
   * Used for YVV testing purpose only.
   */
  static void orderFatalError_FOR_TEST_ONLY(boolean ordered) {
    s_fatalErrorOrdered = ordered;
  }
  
  /** Only used for YVV testing purposes. Simulates a fatal error if requested the next time. */ 
  private static void simulateFatalErrorIfOrdered() {
    // The flag is cleared before throwing, so each order fails only one extraction. Because the
    // flag is volatile, a value set on one thread is visible to extracting threads.
    if (s_fatalErrorOrdered) {
      s_fatalErrorOrdered = false;
      throw new IllegalStateException("Fatal error simulated during text extraction");
    }
  }
      
}
