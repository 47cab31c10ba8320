/*
 * Base for storage definitions: holds the filters resolved for one output and gathers the analysis
 * results they select.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.yvv.analysis.AnalysisResult;

import java.util.ArrayList;
import java.util.Collection;

abstract class StorageDefinition
{
  StorageDefinition(Collection<AnalysisResultFilter> filters)
  {
    m_filters = filters;
  }
  
  /**
   * Every filter appends to one new list in the collection's order, so results from several
   * analyses end up together.
   */
  Collection<AnalysisResult> selectResults(DocAnalysisResult result)
  {
    Collection<AnalysisResult> selected = new ArrayList<AnalysisResult>();
    for (AnalysisResultFilter filter : m_filters)
      filter.selectResults(result, selected);
    return selected;
  }
  
  // ----------------------------------------------------------------
  
  private final Collection<AnalysisResultFilter> m_filters;
  
}
