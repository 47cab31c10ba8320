/*
 * Wraps the outcome of analysing one document: its handle, scheduling properties and processing
 * status, plus the analyzer's extraction, language, entity, classification and metadata results,
 * each read once in the constructor. Getters hand these out, and the entity, metadata and category
 * getters return null where that stage gave no usable result. Construction also logs, for the
 * extraction, language, entity and classification stages, a stats summary at debug level and a
 * status summary for any stage that ended with a warning.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentId;
import com.seldevia.cis.service.internal.content.ContentSession;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.scheduling.ExecutionMode;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocAnalyzer;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationResult;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.extraction.DocExtractionResult;
import com.seldevia.cis.yvv.linguistic.LanguageDetectionResult;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.MetadataExtractionResult;
import com.seldevia.cis.yvv.status.ProcessingStatus;
import com.seldevia.cis.yvv.status.ResultStatus;
import com.seldevia.cis.yvv.status.Status;

import java.nio.CharBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DocAnalysisResult
{
  DocAnalysisResult(DocHandle docHandle, SchedulingProperties schedulingProperties,
                    ProcessingStatus processingStatus, DocAnalyzer docAnalyzer)
  {
    assert(docHandle != null);
    assert(processingStatus != null);
    assert(docAnalyzer != null);
    
    m_docHandle = docHandle;
    // A null argument is replaced by NO_SCHEDULING, so callers of getSchedulingProperties never
    // get null.
    m_schedulingProperties = (schedulingProperties == null) ? NO_SCHEDULING                          
      : schedulingProperties;
    m_processingStatus = processingStatus; 
    
    // A null stage result is tolerated by logResult and by the entity, classification and metadata
    // getters.
    m_docExtractionResult = docAnalyzer.getDocExtractionResult();
    m_languageDetectionResult = docAnalyzer.getLanguageDetectionResult();
    m_entityDetectionResult = docAnalyzer.getEntityDetectionResult();
    m_classificationResult = docAnalyzer.getClassificationResult();
    m_metadataExtractionResult = docAnalyzer.getMetadataExtractionResult();
    
    // Logging runs once here, so each result is reported when the wrapper is created, not each
    // time it is read.
    logAnalysisResult();
  }
  
  public DocHandle getDocHandle()
  { return m_docHandle; }
  
  public SchedulingProperties getSchedulingProperties()
  { return m_schedulingProperties; }
  
  public ProcessingStatus getProcessingStatus()
  { return m_processingStatus; }
  
  // ----------------------------------------------------------------------
  
  public Map<String, String> getExtractedProperties()
  { return m_docExtractionResult.getExtractedProperties(); }
  
  public CharBuffer getExtractionCharBuffer()
  { return m_docExtractionResult.getExtractedTextCharBuffer();  }
  
  /**
   * Null means there is no usable classification, either because none ran or because its status is
   * an error. A warning status still returns the assignments.
   */
  public List<CategoryAssignment> getCategoryAssignments()
  {
    if (m_classificationResult == null ||
        m_classificationResult.getStatus().getStatus().isError())
      return null;
    else
      return m_classificationResult.getCategoryAssignments();
  }
  
  public Collection<Entity> getDetectedEntities()
  {
    return (m_entityDetectionResult == null) ? null
      : m_entityDetectionResult.getDetectedEntities();
  }
  
  public Collection<ExtractedMetadata> getExtractedMetadata()
  {
    return (m_metadataExtractionResult == null) ? null
      : m_metadataExtractionResult.getExtractedMetadata();
  }
  
  private void logAnalysisResult()
  {
    logResult(m_docExtractionResult);
    logResult(m_languageDetectionResult);
    logResult(m_entityDetectionResult);
    logResult(m_classificationResult);
  }
  
  /**
   * Stats always go to debug, but only a WARNING status adds a warn-level summary; error statuses
   * are not logged here.
   */
  private void logResult(ResultStatus resultStatus)
  {
    if (resultStatus == null)
      return;
      
    if (Logger.isDebugEnabled(this))
      Logger.logDebug(this, resultStatus.getStatsSummary());
      
    if (resultStatus.getStatus().getStatus() == Status.WARNING
        && Logger.isWarnEnabled(this))
      Logger.logWarn(this, resultStatus.getStatusSummary());
  }
  
  // ----------------------------------------------------------------------
  
  private final DocHandle m_docHandle;
  /**
   * Never null; see the constructor.
   */
  private final SchedulingProperties m_schedulingProperties;
  private final ProcessingStatus m_processingStatus;
  
  private final DocExtractionResult m_docExtractionResult;
  private final LanguageDetectionResult m_languageDetectionResult;
  private final EntityDetectionResult m_entityDetectionResult;
  private final ClassificationResult m_classificationResult;
  private final MetadataExtractionResult m_metadataExtractionResult;
  
  // ----------------------------------------------------------------------
  
  private static final SchedulingProperties NO_SCHEDULING =
    new SchedulingProperties()
  {
    // NO_SCHEDULING answers with fixed values: production mode, zero intervals, never schedulable,
    // null owner and id, and setters that ignore their arguments.
    public ExecutionMode getExecutionMode()
    { return ExecutionMode.PRODUCTION; }

    public long getRunIntervalMillis()
    { return 0; }
    
    public long getMillisBeforeNextRun()
    { return 0; }
    
    public boolean isSchedulable()
    { return false; }
    
    public void setExecutionStarting(Date startDate,ContentSession session,
                                     int generation) { }
    
    public void setExecutionTerminatedInternalState(Date endDate, int docCount,
                                                    boolean softerror,
                                                    int nbDocsSoftErr,
                                                    boolean harderror) { }
    
    public void setExecutionTerminatedExternalState(ContentSession session,
                                                    int generation) { }
    
    public String getRunOwner()
    { return null; }
    
    public ContentId getId()
    { return null; }
  };
  
}
