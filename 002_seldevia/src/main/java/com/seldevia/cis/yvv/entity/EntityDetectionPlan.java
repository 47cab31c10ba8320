/*
 * Indexes entity patterns by name and relation patterns by verb plus an ordered pair of roles into
 * read-only maps when it is constructed. It then answers lookups by node type, or by a verb and an
 * unordered pair of node types. The default plan uses the built-in person, company and location
 * patterns and no relations. The detector factory is only stored and handed back to callers.
 */
package com.seldevia.cis.yvv.entity;

import com.seldevia.cis.yvv.analysis.AnalysisPlanStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntityDetectionPlan implements AnalysisPlanStep
{
    public EntityDetectionPlan(Collection<EntityDetectionPattern> nodePatterns, Collection<RelationDetectionPattern> relationPatterns, EntityDetectorFactory entityDetectorFactory)
    {
        // The factory must not be null; this is checked only when assertions are enabled.
        assert entityDetectorFactory != null;
        Map<String, List<EntityDetectionPattern>> entities = new HashMap<String, List<EntityDetectionPattern>>();
        Map<RelationId, List<RelationDetectionPattern>> relations = new HashMap<RelationId, List<RelationDetectionPattern>>();
        // A null collection leaves its map empty, so hasRelation returns false and the lookups
        // return null.
        if (nodePatterns != null)
            addEntities(nodePatterns, entities);
        if (relationPatterns != null)
            addRelations(relationPatterns, relations);
        // The maps are wrapped read-only, but the lists inside them remain mutable ArrayLists, and
        // the getters return them as they are.
        m_entities = Collections.unmodifiableMap(entities);
        m_relations = Collections.unmodifiableMap(relations);
        m_entityDetectorFactory = entityDetectorFactory;
    }
    
    private static void addEntities(Collection<EntityDetectionPattern> nodePatterns, Map<String, List<EntityDetectionPattern>> entities)
    {
        for (EntityDetectionPattern entity : nodePatterns)
        {
            String name = entity.getName();
            // Patterns that share a name build up in one list in input order; for example, two
            // patterns named "Company" give a list of two.
            List<EntityDetectionPattern> list = entities.get(name);
            if (list == null)
            {
                list = new ArrayList<EntityDetectionPattern>();
                entities.put(name, list);
            }
            list.add(entity);
        }
    }

    private static void addRelations(Collection<RelationDetectionPattern> relationPatterns, Map<RelationId, List<RelationDetectionPattern>> relations)
    {
        for (RelationDetectionPattern rel : relationPatterns)
        {
            // Patterns with the same verb and the same roles in the same order share a list; the
            // same roles in reversed order form a separate key.
            RelationId id = new RelationId(rel);
            List<RelationDetectionPattern> list = relations.get(id);
            if (list == null)
            {
                list = new ArrayList<RelationDetectionPattern>();
                relations.put(id, list);
            }
            list.add(rel);
        }
    }

    public List<EntityDetectionPattern> getEntityPatterns(String nodeType)
    {
        // Returns null, not an empty list, for a node type with no patterns.
        return m_entities.get(nodeType);
    }
    
    public boolean hasRelation()
    {
        return !m_relations.isEmpty();
    }
    
    public EntityDetectorFactory getEntityDetectorFactory()
    {
        return m_entityDetectorFactory;
    }
    
    public List<RelationDetectionPattern> getRelationPatterns(String verb, Set<String> nodeTypes)
    {
        // Exactly two distinct types are needed; a set cannot hold duplicates, so two nodes of the
        // same type always get null here.
        if (nodeTypes.size() != 2)
            return null;
        // The set's order is arbitrary, so both role orders are built; if both were registered,
        // the list for id1 wins.
        String[] ids = nodeTypes.toArray(new String[2]);
        RelationId id1 = new RelationId(verb, ids[0], ids[1]);
        RelationId id2 = new RelationId(verb, ids[1], ids[0]);
        if (m_relations.containsKey(id1))
            return m_relations.get(id1);
        else
            return m_relations.get(id2);
    }
    
    private final Map<String, List<EntityDetectionPattern>> m_entities;
    
    private final Map<RelationId, List<RelationDetectionPattern>> m_relations;
    
    private final EntityDetectorFactory m_entityDetectorFactory;
    
    private static class RelationId
    {
        private RelationId(RelationDetectionPattern relation)
        {
            this(relation.getAction(), relation.getRole1(), relation.getRole2());
        }
        
        private RelationId(String verb, String role1, String role2)
        {
            // The key is the three parts joined by underscores, e.g. ("acquire", "A", "B") becomes
            // "acquire_A_B".
            m_string = verb + '_' + role1 + '_' +role2;
        }

        public boolean equals(Object other)
        {
            if (other instanceof RelationId)
                return m_string.equals(((RelationId)other).m_string);
            else
                return false;
        }
        
        public int hashCode()
        {
            // Derived from the same string that equals compares, so equal ids hash alike.
            return 31 * m_string.hashCode();
        }
        
        public String toString()
        {
            return m_string;
        }
        
        private final String m_string;
    }
    
    public static EntityDetectionPlan createDefaultPlan(EntityDetectorFactory entityDetectorFactory)
    {
        // Each call builds new maps over the shared default collection.
        return new EntityDetectionPlan (DEFAULT_PATTERNS, null, entityDetectorFactory);
    }
    
    static {
        // The resulting order is person, then Company, Organisation and Media, then location; the
        // fields of EntityDetectionPattern are initialized before they are read here.
        Collection<EntityDetectionPattern> defaultPatterns = new ArrayList<EntityDetectionPattern>();
        defaultPatterns.addAll(EntityDetectionPattern.BUILTIN_PERSON_PATTERNS);
        defaultPatterns.addAll(EntityDetectionPattern.BUILTIN_COMPANY_PATTERNS);
        defaultPatterns.addAll(EntityDetectionPattern.BUILTIN_LOCATION_PATTERNS);
        DEFAULT_PATTERNS = Collections.unmodifiableCollection(defaultPatterns);
    }
    private static final Collection<EntityDetectionPattern> DEFAULT_PATTERNS;
}
