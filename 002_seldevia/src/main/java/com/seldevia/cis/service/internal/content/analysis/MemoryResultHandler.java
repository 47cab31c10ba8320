/*
 * Keeps the extracted properties and category assignments of the latest successful analysis in
 * memory so callers can read them after handling. Both fields are null before the first success,
 * and each later success overwrites both.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.yvv.classification.CategoryAssignment;

import java.util.List;
import java.util.Map;

public class MemoryResultHandler extends AnalysisResultHandler
{
  public MemoryResultHandler(ContentFactory contentFactory)
  { super(contentFactory); }
  
  @Override
  protected synchronized void handleSuccess(DocAnalysisResult result)
      throws ContentException
  {
    m_properties = result.getExtractedProperties();
    m_assignments = result.getCategoryAssignments();
  }
  
  /**
   * Each getter locks on its own, so two reads can come from different results if a success lands
   * between them.
   */
  public synchronized Map<String, String> getExtractedProperties()
  { return m_properties; }
  
  public synchronized List<CategoryAssignment> getCategoryAssignments()
  { return m_assignments; }
  
  // ----------------------------------------------------------------
  
  private Map<String, String> m_properties;
  private List<CategoryAssignment> m_assignments;
  
}
