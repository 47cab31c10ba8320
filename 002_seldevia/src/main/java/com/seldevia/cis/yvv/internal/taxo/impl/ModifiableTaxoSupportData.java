package com.seldevia.cis.yvv.internal.taxo.impl;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.yvv.taxo.TreeDefinitionException;
import com.seldevia.cis.yvv.taxo.category.Category;
import com.seldevia.cis.yvv.taxo.expression.Expression;

import java.util.List;

/**
 * Support data that stays changeable: immutability and the release of construction data are turned
 * into no-ops, so categories can be changed and construction completed again.
 */
public class ModifiableTaxoSupportData extends TaxoSupportData
{

    public ModifiableTaxoSupportData(CISProperties properties) {
        super(properties);
    }
    
    @Override protected void makeImmutable() {
    	//Intentionally empty - does not make anything immutable
    }
    
    @Override protected void releaseConstructionData() {
    	//Intentionally empty - does not release anything
    }

	/**
	 * This method allows the atom maps of this support data object to become immutable. This can only
	 * be called with caution, without anyone using any contained atoms during the call.
	 */
    public void makeAtomsImmutable() {
    	super.makeAtomMapsImmutable();
    }
    
	/**
	 * Changes a category and clears the construction data
	 */	
	public synchronized void changeCategory(Category category, 
						   				    Expression expression,
						   				    int candidateThreshold,
						   				    int onTargetThreshold)
	{
	   ((CategoryImpl)category).changeCategory(expression, candidateThreshold,onTargetThreshold);	
	   // Construction data is cleared so that propagateCategoryChanges rebuilds it from the
	   // changed category.
	   clearConstructionData();
	}

	 /**
	  * Completes the construction again after category changes
	  * 
	  * @throws TreeDefinitionException 
	  */	
	public synchronized void propagateCategoryChanges() throws TreeDefinitionException
	{
		completeConstruction();
	}	
	
	/**
	 * Synchronized on the same lock as changeCategory and propagateCategoryChanges, so this read
	 * never interleaves with a change or a rebuild.
	 */
	@Override public synchronized List<CategoryImpl> getCategoryTraversalList() {
		return super.getCategoryTraversalList();
	}
}
