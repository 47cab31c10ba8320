/*
 * Creates or strengthens company entities named by word prefixes that several companies share,
 * then lowers the confidence of those companies. filter maps each word prefix of the built-in
 * company entities with positive confidence to the entities having it. keepOnlyLargestPrefixes
 * then drops groups below MIN_COMMON_PREFIXES members and the shorter prefixes of each group that
 * remains. addLargestCommonPrefixes turns each remaining prefix into a merged entity and charges
 * its members.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This filter merges entities that have common word prefixes.
 */
class FilterMergeWordPrefix implements Filter {
	private static final int MIN_COMMON_PREFIXES = 4;
	/**
	 * Confidence taken from each grouped entity per occurrence; e.g. a member with 2 occurrences
	 * loses 0.5.
	 */
	private static final float MERGED_PENALTY = 0.25f;

	public void filter(Map<EntityId, EditableEntity> entities, Collection<EditableEntity> trash) {
		Map<List<String>, List<EditableEntity>> commonCompanyPrefixes = new HashMap<List<String>, List<EditableEntity>>();
		countCommonPrefixes(entities, EntityType.BUILTIN_COMPANY, commonCompanyPrefixes);
		addLargestCommonPrefixes(entities, EntityType.BUILTIN_COMPANY, LuxidType.COMPANY, commonCompanyPrefixes);
	}

	private void countCommonPrefixes(Map<EntityId, EditableEntity> entities, EntityType type, Map<List<String>, List<EditableEntity>> commonPrefixes) {
		for (EditableEntity entity : entities.values()) {
			if (!entity.getType().equals(type)) continue;
			if (entity.getConfidence() <= 0) continue;
			List<String> words = Arrays.asList(entity.getWords());
			// Size of the group for this entity's prefix one word shorter, or 0 before the first
			// word.
			int smallerCommonPrefixCount = 0;
			int wordCount = words.size();
			for (int i = 1; i <= wordCount; i ++) {
				List<String> prefix = words.subList(0, i);
				List<EditableEntity> commonPrefixEntities = commonPrefixes.get(prefix);
				if (commonPrefixEntities == null) {
					// Once a shorter prefix is shared by more than one entity, no new group is
					// opened for a longer prefix that this entity alone has; e.g. after Acme Corp
					// Inc, Acme Corp Ltd joins [Acme] and [Acme,Corp], giving each 2 members, but
					// stops before [Acme,Corp,Ltd].
					if (smallerCommonPrefixCount > 1) {
						break;
					}
					commonPrefixEntities = new ArrayList<EditableEntity>();
					commonPrefixes.put(prefix, commonPrefixEntities);
				} else {
					// A longer group that is more than one member smaller than its shorter
					// prefix's group is dropped, and this entity stops there; e.g. [Acme] at 4
					// members against [Acme,Corp] at 2 removes [Acme,Corp].
					if (smallerCommonPrefixCount > commonPrefixEntities.size() + 1) {
						commonPrefixes.remove(prefix);
						break;
					}
				}
				commonPrefixEntities.add(entity);
				smallerCommonPrefixCount = commonPrefixEntities.size();
			}
		}
	}

	private void addLargestCommonPrefixes(Map<EntityId, EditableEntity> entities, EntityType entityType, LuxidType luxidType, Map<List<String>, List<EditableEntity>> commonPrefixes) {
		keepOnlyLargestPrefixes(commonPrefixes);
		for (Map.Entry<List<String>, List<EditableEntity>> commonPrefixEntry : commonPrefixes.entrySet()) {
			List<EditableEntity> commonPrefixEntities = commonPrefixEntry.getValue();
			int commonPrefixEntityCount = commonPrefixEntities.size();
            EditableEntity entity;
            EntityId entityId = new EntityId(entityType, commonPrefixEntry.getKey());
            entity = entities.get(entityId);
			if (entity == null) {
				entity = new EditableEntity(entityType, luxidType, new LinkedList<String>(commonPrefixEntry.getKey()), null);
				entity.setConfidence(commonPrefixEntityCount);
				entities.put(entityId, entity);
				if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
					Logger.logDebug(Filter.class, "Creating new merged entity " + entity.getPath() + " => conf=" + entity.getConfidence());
			} else {
				entity.setConfidence(entity.getConfidence() + commonPrefixEntityCount);
				if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(Filter.class))
					Logger.logDebug(Filter.class, "Increasing confidence for merged entity " + entity.getPath() + " => conf=" + entity.getConfidence());
			}
			for (EditableEntity commonPrefixEntity : commonPrefixEntities) {
				float penalty = commonPrefixEntity.getOccurrenceCount() * MERGED_PENALTY;
				commonPrefixEntity.setConfidence(commonPrefixEntity.getConfidence() - penalty); //Entities that have been selected as a group are discriminated as individuals
			}
		}
	}

	private void keepOnlyLargestPrefixes(Map<List<String>, List<EditableEntity>> commonPrefixes) {
		// Iterates a snapshot of the keys because the loop removes entries, and a key removed
		// earlier yields null below.
		for (List<String> commonPrefix : new ArrayList<List<String>>(commonPrefixes.keySet())) {
			List<EditableEntity> commonPrefixEntities = commonPrefixes.get(commonPrefix);
			if (commonPrefixEntities == null) continue; //Removed by a previous match

			//Delete matches not common to at least MIN_COMMON_PREFIXES entities
			if (commonPrefixEntities.size() < MIN_COMMON_PREFIXES) {
				commonPrefixes.remove(commonPrefix);
				continue;
			}

			//Delete smaller prefixes (n-1) as estimators of this one
			int commonPrefixSize = commonPrefix.size();
			// Removes every shorter prefix of a surviving group, even one with more members, so
			// only the longest qualifying prefix of each chain becomes a merged entity; e.g. a
			// surviving [Acme,Corp] removes [Acme].
			if (commonPrefixSize > 1) {
				for (int i = 1; i < commonPrefixSize; i ++) {
					commonPrefixes.remove(commonPrefix.subList(0, i));
				}
			}
		}
	}
}
