package com.seldevia.cis.yvv.classification;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.taxo.category.CategoryReference;

import java.util.Map;

/**
 * Represents an analysis plan to use classifiers to annotate entities in a given input.
 *
 */
public class ClassificationAnnotationPlan implements AnalysisPlanStep {        
    private final ClassifierFactory m_classifierFactory;
	private final Map<CategoryReference, EntityType> m_taxoToEntityTypeMap;
	
    /**
     * The map is stored as given and is not copied. Its keys decide which taxonomies count as
     * selected.
     */
    public ClassificationAnnotationPlan(ClassifierFactory factory, Map<CategoryReference, EntityType> taxoToEntityTypeMap) {	    
	    m_classifierFactory = factory;
	    m_taxoToEntityTypeMap = taxoToEntityTypeMap;
	}				
		
	public ClassifierFactory getClassifierFactory() {
        return m_classifierFactory;
    }
	
	/**
	 * Determines if a taxonomy has been selected for a ClassificationPlan
	 * @param taxo : reference of the taxonomy being considered
	 * @return true if the taxonomy is present in the ClassificationPlan
	 */
	public boolean isTaxonomySelected(CategoryReference taxo){
	    return m_taxoToEntityTypeMap.containsKey(taxo);
	}
	
	/**
	 * Gets the corresponding entity type of a taxonomy for a ClassificationPlan
	 * @param taxo : reference of the taxonomy object 
	 * @return the entity type corresponding to the taxonomy (null if not found)
	 */
	public EntityType getEntityTypeCorrespondingToTaxonomy(CategoryReference taxo){
	    EntityType entityType = null;
		// containsKey separates two cases. An absent taxonomy returns null silently. A taxonomy
		// mapped to a null entity type is logged as an error and also returns null.
		if(m_taxoToEntityTypeMap.containsKey(taxo)){
            entityType = m_taxoToEntityTypeMap.get(taxo);
		    
		    if(entityType == null){
		        Logger.logError(this, "Entity type " + m_taxoToEntityTypeMap.get(taxo) + " is not a valid entity type name for corresponding taxonomy " + taxo);
		    }				
		}
		return entityType;
	}

	
}
