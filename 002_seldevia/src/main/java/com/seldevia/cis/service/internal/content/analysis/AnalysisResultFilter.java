/*
 * Picks out of a document's analysis result the pieces a storage definition uses. These are
 * category assignments whose taxonomy is in one set, entities whose type is in a second, and the
 * values of extracted metadata whose key is in a third. selectResults runs the three passes in
 * that order and appends matches to the caller's collection, so several filters can accumulate
 * into one list. A null set turns its pass off, and an empty set selects nothing.
 */
package com.seldevia.cis.service.internal.content.analysis;

import com.seldevia.cis.yvv.analysis.AnalysisResult;
import com.seldevia.cis.yvv.classification.CategoryAssignment;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.metadata.ExtractedMetadata;
import com.seldevia.cis.yvv.metadata.ExtractedMetadataKey;
import com.seldevia.cis.yvv.taxo.taxonomy.TaxonomyReference;

import java.util.Collection;
import java.util.Set;

class AnalysisResultFilter {
    private final Set<TaxonomyReference> m_taxonomies;
    private final Set<EntityType> m_entities;
    private final Set<ExtractedMetadataKey> m_metadatas;

    AnalysisResultFilter(Set<TaxonomyReference> taxonomies,
                         Set<EntityType> entities, Set<ExtractedMetadataKey> metadatas) {
        m_taxonomies = taxonomies;
        m_entities = entities;
        m_metadatas = metadatas;
    }

    /**
     * Null collections in the result are skipped, so a result without entities still yields its
     * matching categories and metadata.
     */
    void selectResults(DocAnalysisResult result, Collection<AnalysisResult> selected) {
        Collection<CategoryAssignment> assignments = result.getCategoryAssignments();
        if (assignments != null) {
            selectCategoryAssignments(assignments, selected);
        }

        Collection<Entity> entities = result.getDetectedEntities();
        if (entities != null) {
            selectEntities(entities, selected);
        }

        Collection<ExtractedMetadata> metadatas = result.getExtractedMetadata();
        if (metadatas != null) {
            selectMetadatas(metadatas, selected);
        }
    }

    private void selectCategoryAssignments(Collection<CategoryAssignment> assignments,
                                           Collection<AnalysisResult> selected) {
        if (m_taxonomies == null) return;

        for (CategoryAssignment aAssignment : assignments) {
            TaxonomyReference aRef = aAssignment.getTaxonomyReference();
            // Membership uses the set's own lookup, so matching depends on how TaxonomyReference
            // defines equality; the same holds for EntityType and ExtractedMetadataKey below.
            if (m_taxonomies.contains(aRef)) {
                selected.add(aAssignment);
            }
        }
    }

    private void selectEntities(Collection<Entity> entities,
                                Collection<AnalysisResult> selected) {
        if (m_entities == null) return;

        for (Entity aEntity : entities) {
            EntityType aType = aEntity.getType();
            if (m_entities.contains(aType)) {
                selected.add(aEntity);
            }
        }
    }

    private void selectMetadatas(Collection<ExtractedMetadata> metadatas,
                                 Collection<AnalysisResult> selected) {
        if (m_metadatas == null) return;

        for (ExtractedMetadata aMetadata : metadatas) {
            ExtractedMetadataKey key = aMetadata.getKey();
            if (m_metadatas.contains(key)) {
                // The metadata object itself is not added; each value of a matching key is added
                // separately, so a key with three values contributes three results.
                selected.addAll(aMetadata.getValues());
            }
        }
    }
}
