/*
 * Adds or strengthens location entities for path prefixes that many locations share. filter first
 * counts how many built-in location entities with positive confidence have each prefix, from
 * length two up to the full path. For every prefix counted at least MIN_COMMON_PREFIXES times, it
 * then either creates an entity at that path with the count as its confidence or adds the count to
 * the existing entity's confidence.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.util.EditableInteger;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This filter merges entities that have common path prefixes.
 */
class FilterMergePathPrefix implements Filter {
	private static final int MIN_COMMON_PREFIXES = 5;
			
	public void filter(Map<EntityId, EditableEntity> entities, Collection<EditableEntity> trash) {
		Map<List<String>, EditableInteger> commonPrefixOccurrences = new HashMap<List<String>, EditableInteger>();
		countCommonPrefixes(entities, EntityType.BUILTIN_LOCATION, commonPrefixOccurrences);
		addCommonPrefixes(entities, EntityType.BUILTIN_LOCATION, LuxidType.LOCATION, commonPrefixOccurrences);
	}

	private void countCommonPrefixes(Map<EntityId, EditableEntity> entities, EntityType entityType, Map<List<String>, EditableInteger> commonPrefixOccurrences) {
		for (EditableEntity entity : entities.values()) {
			if (!entity.getType().equals(entityType)) continue;
			if (entity.getConfidence() <= 0) continue;
			List<String> path = entity.getPath();
			int pathSize = path.size();
			// Prefixes start at length two, so a one-element path adds nothing, and the full path
			// is counted too; e.g. five locations [A,B,C1] to [A,B,C5] give [A,B] a count of 5 and
			// each full path a count of 1.
			for (int i = 2; i <= pathSize; i ++) {
				List<String> pathPrefix = path.subList(0, i);
				EditableInteger count = commonPrefixOccurrences.get(pathPrefix);
				if (count == null) {
					count = new EditableInteger();
					commonPrefixOccurrences.put(pathPrefix, count);
				}
				count.incValue();
			}
		}
	}

	private void addCommonPrefixes(Map<EntityId, EditableEntity> entities, EntityType entityType, LuxidType luxidType, Map<List<String>, EditableInteger> commonPrefixOccurrences) {
		for (Map.Entry<List<String>, EditableInteger> commonPrefixEntry : commonPrefixOccurrences.entrySet()) {
			int commonPrefixCount = commonPrefixEntry.getValue().getValue();
			if (commonPrefixCount < MIN_COMMON_PREFIXES) continue;
			
			EditableEntity entity;
			EntityId entityId = new EntityId(entityType, commonPrefixEntry.getKey());
			entity = entities.get(entityId);
			if (entity == null) {
				// The key is a subList view of another entity's path, so it is copied before
				// becoming the new entity's path.
				entity = new EditableEntity(entityType, luxidType, new LinkedList<String>(commonPrefixEntry.getKey()), null);
				entity.setConfidence(commonPrefixCount);
				entities.put(entityId, entity);
				if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
					Logger.logDebug(Filter.class, "Creating new merged entity " + entity.getPath() + " => conf=" + entity.getConfidence());
			} else {
				entity.setConfidence(entity.getConfidence() + commonPrefixCount);
				if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
					Logger.logDebug(Filter.class, "Increasing confidence for merged entity " + entity.getPath() + " => conf=" + entity.getConfidence());
			}
		}
	}
}
