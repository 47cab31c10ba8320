/*
 * Collects analysis and output registrations through its add methods and turns them into an
 * AssignerPlan. Each analysis name maps to sets of taxonomy references, entity types and metadata
 * keys. createPlan merges those into one AnalysisResultFilter per name, then builds attribute and
 * annotation storage definitions whose analysis names are resolved against that filter map. Every
 * analysis named by an output must have been registered with at least one add method before
 * createPlan, or ConfigurationException is thrown. The maps are kept after createPlan, so a second
 * call rebuilds from every registration made so far.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.shared.config.ConfigurationException;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AssignerPlanBuilder
{
  public AssignerPlan createPlan() throws ConfigurationException
  {
    // The filter map must exist first because both definition builders look names up in it, and
    // one filter instance is shared by every output that names the same analysis.
    Map<String, AnalysisResultFilter> filters = createFilterMap();
    
    Collection<AttributeStorageDefinition> attributes =
      createAttributeDefinitions(filters);
    
    Collection<AnnotationStorageDefinition> annotations =
      createAnnotationDefinitions(filters);
    
    return new AssignerPlan(m_classicAssignments, attributes, annotations);
  }
  
  /**
   * The names are the union of the three maps' keys, so an analysis registered only with metadata
   * still gets a filter. For such a name the taxonomy and entity lookups yield null, and those
   * nulls are passed to the filter constructor as they are.
   */
  private Map<String, AnalysisResultFilter> createFilterMap()
  {
    Set<String> filterNames = new HashSet<String>(m_taxonomies.keySet());
    filterNames.addAll(m_entities.keySet());
    filterNames.addAll(m_metadatas.keySet());
    
    Map<String, AnalysisResultFilter> filters =
      new HashMap<String, AnalysisResultFilter>();
    
    for (String name : filterNames)
    {
      Set<TaxonomyReference> taxonomies = m_taxonomies.get(name);
      Set<EntityType> entities = m_entities.get(name);
      Set<ExtractedMetadataKey> metadatas = m_metadatas.get(name);
      
      AnalysisResultFilter filter = new AnalysisResultFilter(taxonomies,
        entities, metadatas);
      filters.put(name, filter);
    }
    return filters;
  }
  
  private Collection<AttributeStorageDefinition> createAttributeDefinitions(
                                                    Map<String, AnalysisResultFilter> filters)
      throws ConfigurationException
  {
    // Returns null rather than an empty collection when no attribute was registered.
    if (m_attributeAssignments.isEmpty())
      return null;
    
    Collection<AttributeStorageDefinition> attributes =
      new ArrayList<AttributeStorageDefinition>();
    
    for (Map.Entry<String, Set<String>> entry : m_attributeAssignments.entrySet())
    {
      Collection<AnalysisResultFilter> subfilters =
        selectFilters(entry.getValue(), filters);
      
      String attributeName = entry.getKey();
      attributes.add(new AttributeStorageDefinition(attributeName, subfilters));
    }
    return attributes;
  }
  
  private Collection<AnnotationStorageDefinition> createAnnotationDefinitions(
                                                    Map<String, AnalysisResultFilter> filters)
      throws ConfigurationException
  {
    // As with attributes, having no registered annotation type gives null, not an empty
    // collection.
    if (m_annotations.isEmpty())
      return null;
    
    Collection<AnnotationStorageDefinition> annotations =
      new ArrayList<AnnotationStorageDefinition>();
    
    for (Map.Entry<String, Set<String>> entry : m_annotations.entrySet())
    {
      Collection<AnalysisResultFilter> subfilters =
        selectFilters(entry.getValue(), filters);
      
      String type = entry.getKey();
      annotations.add(new AnnotationStorageDefinition(type, subfilters));
    }
    return annotations;
  }
  
  /**
   * Example: names {"a1","a2"} where only a1 was registered through an add method throws "Analysis
   * a2 does not exist.". The result follows HashSet iteration order, not the order in which the
   * assignments were added.
   */
  private Collection<AnalysisResultFilter> selectFilters(
                                             Set<String> names,
                                             Map<String, AnalysisResultFilter> filters)
      throws ConfigurationException
  {
    Collection<AnalysisResultFilter> subfilters =
      new ArrayList<AnalysisResultFilter>();
    
    for (String analysis : names)
    {
      AnalysisResultFilter filter = filters.get(analysis);
      if (filter == null)
        throw new ConfigurationException("Analysis " + analysis + " does not exist.");
      
      subfilters.add(filter);
    }
    return subfilters;
  }
  
  // -------------------------------------------------------------------
  
  public void addAnalysisTaxonomy(String analysis, TaxonomyReference ref)
  {
    // The set for a name is created on its first add. Adding an equal reference again leaves a
    // single entry.
    Set<TaxonomyReference> taxoInput = m_taxonomies.get(analysis);
    if (taxoInput == null)
    {
      taxoInput = new HashSet<TaxonomyReference>();
      m_taxonomies.put(analysis, taxoInput);
    }
    taxoInput.add(ref);
  }
  
  public void addAnalysisEntity(String analysis, EntityType type)
  {
    Set<EntityType> entityInput = m_entities.get(analysis);
    if (entityInput == null)
    {
      entityInput = new HashSet<EntityType>();
      m_entities.put(analysis, entityInput);
    }
    entityInput.add(type);
  }
  
  public void addAnalysisMetadata(String analysis, ExtractedMetadataKey metadata)
  {
    Set<ExtractedMetadataKey> metadataInput = m_metadatas.get(analysis);
    if (metadataInput == null)
    {
      metadataInput = new HashSet<ExtractedMetadataKey>();
      m_metadatas.put(analysis, metadataInput);
    }
    metadataInput.add(metadata);
  }
  
  /**
   * The analysis name is not checked here, only later in createPlan, so outputs and analyses can
   * be registered in any order.
   */
  public void addAttributeAssignment(String attribute, String analysis)
  {
    Set<String> inputs = m_attributeAssignments.get(attribute);
    if (inputs == null)
    {
      inputs = new HashSet<String>();
      m_attributeAssignments.put(attribute, inputs);
    }
    inputs.add(analysis);
  }
  
  public void addAnnotation(String type, String analysis)
  {
    Set<String> inputs = m_annotations.get(type);
    if (inputs == null)
    {
      inputs = new HashSet<String>();
      m_annotations.put(type, inputs);
    }
    inputs.add(analysis);
  }
  
  /**
   * The flag starts false and nothing here turns it off again.
   */
  public void enableClassicCategoryAssignments()
  {
    m_classicAssignments = true;
  }
  
  // -------------------------------------------------------------------
  
  private final Map<String, Set<TaxonomyReference>> m_taxonomies =
    new HashMap<String, Set<TaxonomyReference>>();
  private final Map<String, Set<EntityType>> m_entities =
    new HashMap<String, Set<EntityType>>();
  private final Map<String, Set<ExtractedMetadataKey>> m_metadatas =
    new HashMap<String, Set<ExtractedMetadataKey>>();
  /**
   * Keyed by attribute name, each value holding the analysis names that createPlan resolves to
   * filters.
   */
  private final Map<String, Set<String>> m_attributeAssignments =
    new HashMap<String, Set<String>>();
  /**
   * Keyed by annotation type, likewise holding analysis names resolved in createPlan.
   */
  private final Map<String, Set<String>> m_annotations =
    new HashMap<String, Set<String>>();
  private boolean m_classicAssignments;
  
}
