/*
 * Imitates a classifier for scheduling tests. classify logs the document when debug logging is on
 * and blocks the calling thread for about one second to stand in for real work. It then returns
 * one shared result that reports success but carries no assignments, statistics, details or
 * summaries.
 */
package com.seldevia.cis.service.internal.adapter.mockup.scheduling;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationDetails;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.classification.ClassificationStatistics;
import com.seldevia.cis.yvv.classification.Classifier;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ProcessingStatusFactory;

import java.nio.CharBuffer;
import java.util.List;

public class MockupClassifier implements Classifier {

  /**
   * One instance is shared by every MockupClassifier and every call; callers get null from
   * getCategoryAssignments, not an empty list.
   */
  private static final ClassificationResult EMPTY_RESULT = new ClassificationResult() {
    public List<CategoryAssignment> getCategoryAssignments() { return null; }
    public ClassificationStatistics getStats() {return null; }
    public ClassificationDetails getDetails() { return null; }
    public String getDocInfo() { return null; }
    public ProcessingStatus getStatus() { return ProcessingStatusFactory.createSuccessStatus(); }
    public String getStatusSummary() { return null; }
    public String getStatsSummary() { return null; }
  };

  public ClassificationResult classify(DocInfo docInfo, CharBuffer docContent) {

    if (Logger.isDebugEnabled(this)) {
      Logger.logDebug(this, "Starting classification: " + docInfo);
    }

    try {
      // If the thread is interrupted, the sleep ends early and the result is still returned.
      Thread.sleep(1000L);
    } catch (InterruptedException e) {
      // interruption is ignored
    }
    return EMPTY_RESULT;
  }

  public void setClassificationDetailsRecorded(boolean classificationDetailsRecorded) {
    // do nothing
  }

}
