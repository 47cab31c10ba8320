/*
 * Describes one stored attribute: the results its filters pick from a document analysis are
 * wrapped into a single AttributeAssignment under the attribute name.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.yvv.analysis.AnalysisResult;

import java.util.Collection;

class AttributeStorageDefinition extends StorageDefinition
{
  AttributeStorageDefinition(String attributeName,
                             Collection<AnalysisResultFilter> filters)
  {
    super(filters);
   
    // Checked only when the JVM runs with assertions enabled.
    assert(attributeName != null);
    
    m_attributeName = attributeName;
  }
  
  void createAttributeAssignments(
          DocAnalysisResult result, Collection<AttributeAssignment> assignments)
  {
    // One assignment is added on every call, even when no result was selected.
    Collection<AnalysisResult> selected = selectResults(result);
    
    AttributeAssignment assignment = new AttributeAssignment(m_attributeName, selected);
    assignments.add(assignment);
  }
  
  // -----------------------------------------------------------------------
  
  private final String m_attributeName;
  
}
