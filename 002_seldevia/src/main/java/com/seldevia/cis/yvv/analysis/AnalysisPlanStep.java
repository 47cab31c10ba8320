package com.seldevia.cis.yvv.analysis;

/**
 * Marker interface for analysis plan steps.
 */
public interface AnalysisPlanStep {
}
