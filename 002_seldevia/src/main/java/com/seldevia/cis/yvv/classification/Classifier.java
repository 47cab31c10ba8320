package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.analysis.DocInfo;

import java.nio.CharBuffer;

/**
 * This is the Classifier frontend. Instances are obtained via a ClassifierFactory.
 */
public interface Classifier
    {
    ClassificationResult classify(final DocInfo inDocInfo, final CharBuffer inDocContent);

    /**
     * Sets, for this instance, whether classification details are recorded.
     */
    void setClassificationDetailsRecorded(boolean inRecordClassificationDetails);
    }
