/*
 * Stores the outputs of a successful document analysis according to the document set's
 * AssignerPlan. The plan's attribute and annotation storage definitions turn the result into
 * attribute assignments and annotations, which go to the content factory's consumers. Category
 * assignments from classification go to the category assign manager when the plan enables classic
 * assignments. Without a plan nothing is stored and only a warning is logged.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentFactory;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.annotation.Annotation;
import com.seldevia.cis.service.internal.content.annotation.AnnotationConsumer;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignment;
import com.seldevia.cis.service.internal.content.attribute.AttributeAssignmentConsumer;
import com.seldevia.cis.service.internal.content.classification.CategoryAssignManager;
import com.seldevia.cis.service.internal.content.config.DocsetConfiguration;
import com.seldevia.cis.service.internal.scheduling.SchedulingProperties;
import com.seldevia.cis.service.listening.AnnotationListener;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.classification.CategoryAssignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AssignerResultHandler extends AnalysisResultHandler
{
  public AssignerResultHandler(ContentFactory contentFactory)
  { super(contentFactory); }
  
  // ---------------------------------------------------------------------------
  
  @Override
  public void handleSuccess(DocAnalysisResult result) throws ContentException
  {
    DocHandle docHandle = result.getDocHandle();
    DocsetConfiguration docsetConfiguration =
      docHandle.getDocsetConfiguration();
    
    AssignerPlan plan = docsetConfiguration.getAssignerPlan();
    // A document set without a plan is skipped with a warning instead of failing the handling.
    if (plan == null)
    {
      Logger.logWarn(this, "No assigner plan, skipping assignments for doc: "
        + docHandle.getName());
      return;
    }
    
    AnalysisListeningPlan analysisListeningPlan =
      docsetConfiguration.getAnalysisListeningPlan();
    // With no listening plan the annotation consumer receives null listeners.
    Collection<AnnotationListener> annotationListeners = (analysisListeningPlan == null)
      ? null : analysisListeningPlan.getAnnotationListeners();
    
    Collection<AttributeAssignment> attributes =
      createAttributeAssignments(result, plan); 
    Collection<Annotation> annotations =
      createAnnotations(result, plan);
      
    ContentFactory contentFactory = getContentFactory();
    // Null here means the plan has no attribute definitions, so the consumer is not called at all.
    // Stores happen in the order attributes, then annotations, then categories.
    if (attributes != null)
    {
      AttributeAssignmentConsumer attributeConsumer =
        contentFactory.getAttributeAssignmentConsumer();
      attributeConsumer.assignAttributes(docHandle, attributes);
    }
    if (annotations != null)
    {
      AnnotationConsumer annotationConsumer =
        contentFactory.getAnnotationConsumer();
      annotationConsumer.consumeAnnotations(docHandle, annotations, annotationListeners);
    }
      
    // getCategoryAssignments returns null when classification did not run or ended in error, so
    // either that case or a disabled flag skips category assignment.
    List<CategoryAssignment> assignments = result.getCategoryAssignments();
    // classic assignments
    if (assignments != null && plan.isClassicAssignmentsEnabled())
    {
      CategoryAssignManager categoryAssigner =
        contentFactory.getCategoryAssignManager();
      SchedulingProperties props = result.getSchedulingProperties();
      categoryAssigner.assignCategories(docHandle, assignments, props);
    }
  }
  
  // ---------------------------------------------------------------------------
  
  private Collection<AttributeAssignment> createAttributeAssignments(
                                            DocAnalysisResult result, AssignerPlan plan)
  {
    // Each definition appends to one shared list. AttributeStorageDefinition adds exactly one
    // assignment per call, so three definitions yield three assignments even when some select no
    // results.
    Collection<AttributeStorageDefinition> outputs =
      plan.getAttributeAssignments();
    if (outputs == null)
      return null;
      
    List<AttributeAssignment> assignments = new ArrayList<AttributeAssignment>();
    for (AttributeStorageDefinition output : outputs)
      output.createAttributeAssignments(result, assignments);
      
    return assignments;
  }

  private Collection<Annotation> createAnnotations(
                                   DocAnalysisResult result, AssignerPlan plan)
  {
    // A null from the plan is passed on, and handleSuccess then skips the annotation consumer.
    Collection<AnnotationStorageDefinition> outputs =
      plan.getAnnotations();
    if (outputs == null)
      return null;
      
    List<Annotation> annotations = new ArrayList<Annotation>();
    for (AnnotationStorageDefinition output : outputs)
      output.createAnnotations(result, annotations);
      
    return annotations;
  }
  
}
