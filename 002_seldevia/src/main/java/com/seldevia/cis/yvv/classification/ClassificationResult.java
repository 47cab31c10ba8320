/*
 * Result of classifying one document, carrying its status, its category assignments, timing
 * statistics and the recorded details.
 */
package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.yvv.status.ResultStatus;

import java.util.List;

//------------------------------------------------------------------------------
// interface ClassificationResult
//------------------------------------------------------------------------------
public interface ClassificationResult extends ResultStatus
    {
    List<CategoryAssignment> getCategoryAssignments();
    ClassificationStatistics getStats();
    ClassificationDetails getDetails();
    }
