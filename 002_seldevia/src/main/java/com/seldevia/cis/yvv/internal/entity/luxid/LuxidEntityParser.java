package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.config.CISProperties;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionPattern;
import com.seldevia.cis.yvv.entity.EntityDetectionPlan;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.entity.RelationDetectionPattern;
import com.temis.uima.AttributeOccurrence;
import com.temis.uima.EntityOccurrence;
import com.temis.uima.MemberOccurrence;
import com.temis.uima.RelationOccurrence;
import com.temis.uima.util.EntityHelper;

import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.Feature;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.FSArray;

/**
 * Parses the entities and relations detected by Luxid.
 */
class LuxidEntityParser {
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// Static constants /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** Activate the highlighted text output. */
    private static final boolean PRINT_HIGHLIGHTED_TEXT = 
        Boolean.getBoolean("printHighlightedText");
    
    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Instance variables /////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /** The filter manager. */
    private final FilterManager m_filters;
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Public Services //////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates a parser.
     * 
     * @param properties the configuration properties
     */
    LuxidEntityParser(CISProperties properties) {        
        // The filter chain is built once per parser and reused for every document it parses.
        m_filters = initFilterManager(properties);        
    }
    
    
    /**
     * Parses the Luxid CAS and writes all the entities found.
     * 
     * @param cas the CAS with the entity detection result
     * @param detectedEntities the collection set with the detected entities
     * @param filteredEntities the collection set with the filtered entities
     * @param docName the doc name
     * @param plan the yvv plan
     * @param textContent the text content (used to display the highlighted text)
     * @throws CASException if a CAS error occurs
     */
    void parseDetectedEntities(CAS cas, 
                               Collection<Entity> detectedEntities,
                               Collection<Entity> filteredEntities,
                               String docName,
                               EntityDetectionPlan plan,
                               CharBuffer textContent)
                                    throws CASException {
        
        // Both flags must be on because this renders the whole CAS into one string.
        if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
            Logger.logDebug(this, "CAS content :\n" + 
                new LuxidCasPrinter().printCASToString(cas));
        }
        
        JCas jcas = cas.getJCas();
        
        // Parse TM360 annotations. 
        Iterator< ? > iterEntities = jcas.getAnnotationIndex(
            EntityOccurrence.type).iterator();
        // Keyed by type plus normalized path, so repeated occurrences of one entity merge into a
        // single EditableEntity. Relations are later added to this same map, so entities and
        // relations go through the filters together.
        Map<EntityId, EditableEntity> entities = 
            new HashMap<EntityId, EditableEntity>();
        while (iterEntities.hasNext()) {
            EntityOccurrence occ = (EntityOccurrence)iterEntities.next();
            // One occurrence can create or extend several entities, one for each matching pattern.
            readEntity(occ, plan, entities);
        }
    
        // Parse TM360 relations. 
        if (plan.hasRelation()) {
            // Relation annotations are read only when the plan declares at least one relation.
            Iterator< ? > iterRelations = jcas.getAnnotationIndex(
                RelationOccurrence.type).iterator();
            while (iterRelations.hasNext()) {
                RelationOccurrence occ = (RelationOccurrence)iterRelations.next();
                readRelation(occ, plan, entities);
            }
        }

        // Filter entities.
        Collection<EditableEntity> trash = m_filters.filter(entities);
        
        // Highlight detected entities in the text content.
        if (PRINT_HIGHLIGHTED_TEXT) {
            // Highlighting runs after filtering, so it sees the map as the filters left it.
            EntityHighlighter.highlightEntities(entities, docName + "_luxid", 
                textContent);
        }
        
        // Convert the detected entities in read only ones.
        for (EditableEntity entity : entities.values()) {
            // Read-only copies are made only after filtering, so they carry the filter results.
            detectedEntities.add(entity.toReadOnlyEntity());
        }
        for (EditableEntity entity : trash) {
            filteredEntities.add(entity.toReadOnlyEntity());
        }
        
        // Log detection results.
        if (Logger.isDebugEnabled(this)) {
            // The message is built only at debug level, since it walks every detected entity.
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("Detected entities:");
            for (EditableEntity entity : entities.values()) {
                logMessage.append("\n\t").append(entity);
            }
            Logger.logDebug(this, logMessage.toString());
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Initialization ///////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Initializes the Filter Manager with its filters.
     * 
     * @param properties the configuration properties
     * @return the initialized entity manager
     */
    private static FilterManager initFilterManager(CISProperties properties) {
        // Filters are registered in this order. FilterInitialize comes first, and FilterFinalize,
        // the only one given the configuration, comes last.
        FilterManager filterManager = new FilterManager();
         // Mandatory first filter.
        filterManager.add(new FilterInitialize());
        filterManager.add(new FilterDropUndefinedLocations());
        filterManager.add(new FilterDropStopEntities());
        filterManager.add(new FilterTooManyWords());
        filterManager.add(new FilterLuxidBugs());
        filterManager.add(new FilterFinalize(properties));
        return filterManager;
    }
    
    
    ////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Parsing Services /////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * Reads the entity under the form of its unique string representation into the occurrence.
     * 
     * @param entityOccurrence the entity occurrence to read
     * @param plan the dictionary to consult
     * @param entityMap the map of uniquely identified entities to fill
     */
    private void readEntity(EntityOccurrence entityOccurrence, 
                            EntityDetectionPlan plan,
                            Map<EntityId, EditableEntity> entityMap) {
        // The path starts with "Entity", and its second level is the Luxid type name.
        String[] entityPath = new EntityHelper(entityOccurrence.getEntity()).getPath();
        assert entityPath.length >= 2 && entityPath[0].equals("Entity") : 
            "Unsupported entity path=" + Arrays.asList(entityPath);
        
        // A two-level path names only a type, with no concrete entity below it, so it is ignored.
        if (entityPath.length == 2) {
            if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Skipping unsupported entity " + Arrays.asList(entityPath));
            }
            return;  // abstract entity
        }
        // The type name at level 1 selects the patterns and, further down, the LuxidType.
        String luxidTypeName = entityPath[1];
        
        List<EntityDetectionPattern> patterns = plan.getEntityPatterns(luxidTypeName);
        if (patterns == null || patterns.isEmpty()) {
            if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this)) {
                Logger.logDebug(this, "Skipping entity " + Arrays.asList(entityPath));
            }
            return;  // Entity type has not been expected
        }
        
        // Each pattern yields its own entity, under the pattern's type, for the same occurrence.
        for (EntityDetectionPattern pattern : patterns) {
            EntityType type = pattern.getType();
            
            List<String> normalizedPath;
            if (type.isBuiltin()) {
                normalizedPath = normalizeBuiltinEntityPath(entityPath, type);
            } else if (pattern.isValued()) {
                normalizedPath = normalizeValuedEntityPath(entityPath, pattern, entityOccurrence);
                // A missing value skips only this pattern. The remaining patterns still see the
                // occurrence.
                if (normalizedPath == null) {
                    continue;
                }
            } else {
                normalizedPath = normalizeEntityPath(entityPath, pattern);
            }
            
            // Same type and same normalized path give the same id, so the occurrence joins the
            // existing entity.
            EntityId entityId = new EntityId(type, normalizedPath);
            EditableEntity entity = entityMap.get(entityId);
            if (entity == null) {
                // Names not known to LuxidType become OTHER. The entity keeps both the normalized
                // path and the raw path.
                LuxidType luxidType = LuxidType.parseLuxidType(luxidTypeName);
                entity = new EditableEntity(type, luxidType, normalizedPath, entityPath);
                entityMap.put(entityId, entity);
            }
            entity.addOccurrence(entityOccurrence);
        }

    }
    
    
    /**
     * Reads the relation under the form of its unique string representation into the occurrence.
     * 
     * @param occ the relation occurrence to read
     * @param plan the dictionary to consult
     * @param entities the map of uniquely identified entities to fill
     */
    private void readRelation(RelationOccurrence occ, 
                            EntityDetectionPlan plan,
                            Map<EntityId, EditableEntity> entities) {
        // Set of roles present in the relation occurrence (and so, potentially
        // supported by the configuration)
        String action = flattenPath(occ.getEntity(), null);
        // A set, so a role held by several members counts once for the pattern lookup.
        FSArray members = occ.getMembers();
        Set<String> roleNames = new HashSet<String>(members.size());
        for (int i = 0; i < members.size(); ++i) {
            MemberOccurrence member = (MemberOccurrence)members.get(i);
            roleNames.add(member.getRole());
        }

        // Get patterns from configuration
        List<RelationDetectionPattern> patterns = plan.getRelationPatterns(action, roleNames);
        if (patterns == null || patterns.isEmpty()) {
            return;
        }
        
        for (RelationDetectionPattern pattern : patterns) {
            // The action is flattened again for each pattern using its kept levels. It is null
            // when none of those levels exists in the path.
            action = flattenPath(occ.getEntity(), pattern.getKeptLevels());
            String roleName1 = pattern.getRole1();
            String roleName2 = pattern.getRole2();
            String role1 = null;
            String role2 = null;
            for (int i = 0; i < members.size(); ++i) {
                MemberOccurrence member = (MemberOccurrence)members.get(i);
                // A member whose role equals both role names fills only role1. When several
                // members share a role, the last one wins.
                if (roleName1.equals(member.getRole())) {
                    role1 = flattenPath(member.getElement().getEntity(),
                        pattern.getRole1KeptLevels());
                } else if (roleName2.equals(member.getRole())) {
                    role2 = flattenPath(member.getElement().getEntity(),
                        pattern.getRole2KeptLevels());
                }
            }
            if (action == null || role1 == null || role2 == null) {
                continue;
            }

            // The value reads as a sentence, e.g. role1 "A", action "buys" and role2 "B" give "A
            // buys B".
            StringBuilder value = new StringBuilder();
            value.append(role1).append(' ').append(action).append(' ').append(role2);
            
            EntityType type = pattern.getType();            
            // A single-element path, so the relation's id is its type plus the whole sentence.
            List<String> path = Collections.singletonList(value.toString());
            EntityId entityId = new EntityId(type, path);
            EditableEntity entity = entities.get(entityId);
            if (entity == null) {
                LuxidType luxidType = LuxidType.RELATION;
                // The raw path is just the sentence, since a relation has no hierarchy of its own.
                entity = new EditableEntity(type, luxidType, path, new String[] { value.toString() });
                entities.put(entityId, entity);
            }
            entity.addOccurrence(occ);
        }
    }
    
    
    /** 
     * Returns the string representation of an entity, only keeping entries of interest.
     * 
     * @param entity the annotation
     * @param levels what levels of the hierarchy to keep 
     * @return the entity as a string suitable as a map key
     */
    private static String flattenPath(com.temis.uima.Entity entity, Collection<Integer> levels) {
        // Levels are indexes into the path; indexes past its end are skipped.
        EntityHelper helper = new EntityHelper(entity);
        String[] path = helper.getPath();
        // Example: path {"Entity","X","Y","Z"} with levels [1,3] gives "X Z"; levels [7] give
        // null.
        if (levels != null && !levels.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Iterator<Integer> it = levels.iterator(); it.hasNext(); ) {
                int index = it.next();
                if (index < path.length) {
                    builder.append(path[index]).append(' ');
                }
            }
            return (builder.length() > 0) ? builder.toString().trim() : null;
        } else {
            // No levels means only the most specific (last) path element is kept.
            return path[path.length - 1];
        }
    }
    
    
    /**
     * Normalizes the built-in entity path to drop useless path items. 
     * 
     * @param entityPath the entity path
     * @param type the entity type
     * @return the normalized entity path.
     */
    private static List<String> normalizeBuiltinEntityPath(String[] entityPath, 
                                                           EntityType type) {
        List<String> normalizedPath = new LinkedList<String>();
        
        // Locations drop the first three levels and keep the rest, so a path of 4 to 7 levels
        // gives 1 to 4 elements.
        if (type.equals(EntityType.BUILTIN_LOCATION)) {
            assert 4 <= entityPath.length && entityPath.length <= 7 : 
                "Unsupported location path=" + Arrays.asList(entityPath);
            normalizedPath.addAll(Arrays.asList(entityPath).subList(
                3, entityPath.length));
        } else if (type.equals(EntityType.BUILTIN_PERSON) ||
                   type.equals(EntityType.BUILTIN_COMPANY)) {
            // Persons and companies keep only their last level. Any other built-in type gets an
            // empty path, so all its occurrences share one id.
            normalizedPath.addAll(Arrays.asList(entityPath).subList(
                entityPath.length - 1, entityPath.length));
        }
        
        return normalizedPath;
    }
    
    
    /**
     * Retrieves the value attribute of the entity occurrence an returns the 
     * normalized entity path.
     * 
     * @param entityPath the entity path
     * @param pattern the pattern to determine what to keep
     * @param occurrence the entity occurrence to work on
     * @return the normalized entity path
     */
    @SuppressWarnings("unchecked")
    private static List<String> normalizeValuedEntityPath(String[] entityPath, 
                                                          EntityDetectionPattern pattern,
                                                          EntityOccurrence occurrence) {
        String value = null;
        
        final FSArray attributes = occurrence.getAttributes();
        // Without attributes there is no value, and null tells the caller to skip this pattern.
        if (attributes == null || attributes.size() == 0) {
            Logger.logError(LuxidEntityParser.class, 
                "No attribute found, cannot normalize valued entity (skipped)" +
                pattern.getType().getName());
            return null;
        }

        // With several attributes the covered text is used in place of an attribute value.
        if(attributes.size() > 1) {
            value = occurrence.getCoveredText();
        } else {
            AttributeOccurrence attribute = (AttributeOccurrence)attributes.get(0);
            for (Feature feature : (List<Feature>)attribute.getType().getFeatures()) {
                // The attribute's feature named "value" is matched ignoring case, and the first
                // match is used.
                if (feature.getShortName().equalsIgnoreCase("value")) {
                    value = attribute.getFeatureValueAsString(feature);
                    break;
                }
            }
        }
        
        if (value == null) {
            Logger.logError(LuxidEntityParser.class, 
                "No value found, cannot normalize valued entity (skipped)" +
                pattern.getType().getName());
            return null;
        }
        
        // The value is appended as an extra last level. Kept levels can then select it at index
        // entityPath.length, and the default keeps only the value. Example: {"Entity","T","S"}
        // with value v gives {"Entity","T","S","v"}, which normalizes to [v].
        final String[] expendedPath = new String[entityPath.length + 1];
        System.arraycopy(entityPath, 0, expendedPath, 0, entityPath.length);
        expendedPath[entityPath.length] = value;
        return normalizeEntityPath(expendedPath, pattern);
    }
    
    
    /**
     * Returns the normalized entity path depending on what hierarchy levels are 
     * to be kept.
     * 
     * @param entityPath the entity path
     * @param pattern the entity detection pattern
     * @return the normalized entity path
     */
    private static List<String> normalizeEntityPath(String[] entityPath,
                                                    EntityDetectionPattern pattern) {
        List<String> normalizedPath = new LinkedList<String>();
        
        Collection<Integer> levels = pattern.getKeptLevels();
        // Kept levels are taken in the collection's iteration order, and repeated indexes repeat
        // elements. If no index is in range, the result is an empty path.
        if (levels != null && !levels.isEmpty()) {
            for (Iterator<Integer> it = levels.iterator(); it.hasNext(); ) {
                int index = it.next();
                if (index < entityPath.length) {
                    normalizedPath.add(entityPath[index]);
                }
            }
        } else {
            // Default: only the last level, e.g. {"Entity","T","S"} gives [S].
            normalizedPath.addAll(Arrays.asList(entityPath).subList(entityPath.length - 1, entityPath.length));
        }
        
        return normalizedPath;
    }
}
