/*
 * Timing figures for each stage of classifying a document.
 */
package com.seldevia.cis.yvv.classification;

public interface ClassificationStatistics
    {
    long getPatternMatchingTime();
    long getTokenizationTime();
    long getPhraseMatchingTime();
    long getEvaluationTime();
    long getClassificationTime();
    }
