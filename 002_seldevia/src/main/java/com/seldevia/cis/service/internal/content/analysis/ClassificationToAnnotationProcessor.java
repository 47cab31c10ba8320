/*
 * Turns a document's category assignments into annotation entities, using the classification
 * annotation plan from the document's docset configuration to choose which taxonomies count and
 * which entity type each produces. Only on-target assignments whose taxonomy is selected yield an
 * entity, and a selected taxonomy with no entity type aborts the whole call.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.DocHandle;
import com.seldevia.cis.service.internal.content.classification.AbstractCategoryReference;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.DocInfo;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.classification.ClassificationAnnotationPlan;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Builds annotation entities from classification category assignments.
 * 
 */
class ClassificationToAnnotationProcessor
{
	/**
	 * @param assignments list of category assignments
	 * @return entities for the on-target assignments of selected taxonomies, or null if assignments is null
	 */
	Collection<Entity> generateClassificationToAnnotationList (DocHandle docHandle, List<CategoryAssignment> assignments) throws ContentException
	{
		// A null list yields null rather than an empty collection, while an empty list yields an
		// empty collection.
		if (assignments != null)
		{
			Collection<Entity> entityToAdd = new ArrayList<Entity>();
			ClassificationAnnotationPlan plan = docHandle.getDocsetConfiguration().getAnalysisPlan().getClassificationAnnotationPlan();
			for (CategoryAssignment catAssign : assignments)
			{
				if (catAssign.getAssignmentStrength() == CategoryAssignment.AssignStrength.ON_TARGET_ASSIGN)
				{
					// The cast assumes an AbstractCategoryReference, which is what exposes the
					// owning taxonomy reference used for the plan lookups.
					AbstractCategoryReference categoryReference = (AbstractCategoryReference)catAssign.getCategoryReference();
					AbstractCategoryReference taxonomyReference = categoryReference.getTaxonomyRef();
					if (plan.isTaxonomySelected(taxonomyReference))
					{
						EntityType entityType = plan.getEntityTypeCorrespondingToTaxonomy(taxonomyReference);
						// A selected taxonomy without an entity type counts as a broken docset
						// configuration; it is logged and thrown, discarding entities already
						// built.
						if (entityType == null)
						{
							String message = "Docset" + docHandle.getDocsetName() +
											" has a wrong configuration file, entity type configuration for taxonomy " + taxonomyReference + " is invalid.";
							Logger.logError(this, message);
							throw new ContentException(message);
						}
						// Each entity holds the category name as its single value; an on-target
						// assignment to a category under a taxonomy mapped to type kukustore
						// yields one kukustore entity holding that category name.
						entityToAdd.add(new EntityImpl (entityType, Arrays.asList(categoryReference.getName()), 1, 1));
					}
				}
				// Sits inside the loop, so each log line reports the running count of entities
				// built so far.
				if (Logger.isActivityEnabled(Logger.ActivityLevel.DETAILED))
					logActivity (docHandle.getDocInfo(), entityToAdd);
			}
			return entityToAdd;
		}
		else
			return null;
	}
		
	
	private void logActivity (DocInfo doc, Collection<Entity> entities)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("Annotations on ").append(doc.getDocName());
		builder.append(", entities=").append(entities.size());

		Logger.logActivity(Logger.ActivityLevel.DETAILED, builder.toString());

	}
}
