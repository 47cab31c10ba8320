/*
 * Ties a detection name to an entity type, together with a boolean flag and an optional collection
 * of levels, and builds the built-in person, location and company pattern collections when the
 * class loads. Person and location each hold one pattern, while three names share the company
 * type. Fields are final, but the levels collection is kept exactly as given.
 */
package com.seldevia.cis.yvv.entity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class EntityDetectionPattern
{
    public static final Collection<EntityDetectionPattern> BUILTIN_PERSON_PATTERNS;
    public static final Collection<EntityDetectionPattern> BUILTIN_COMPANY_PATTERNS;
    public static final Collection<EntityDetectionPattern> BUILTIN_LOCATION_PATTERNS;
    
    static
    {
        EntityDetectionPattern person = new EntityDetectionPattern("Person", EntityType.BUILTIN_PERSON, false);
        BUILTIN_PERSON_PATTERNS = Collections.singleton(person);
        
        EntityDetectionPattern location = new EntityDetectionPattern("Location", EntityType.BUILTIN_LOCATION, false);
        BUILTIN_LOCATION_PATTERNS = Collections.singleton(location);
        
        EntityDetectionPattern company = new EntityDetectionPattern("Company", EntityType.BUILTIN_COMPANY, false);
        // The three names map to the same built-in company type, so a lookup by any of them yields
        // a pattern typed as company.
        EntityDetectionPattern organisation = new EntityDetectionPattern("Organisation", EntityType.BUILTIN_COMPANY, false);
        EntityDetectionPattern media = new EntityDetectionPattern("Media", EntityType.BUILTIN_COMPANY, false);
        // Arrays.asList yields a fixed-size list and Collections.singleton an immutable set, so
        // none of the built-in collections can grow.
        BUILTIN_COMPANY_PATTERNS = Arrays.asList(company, organisation, media);
    }
    
    public EntityDetectionPattern(String name, EntityType type, boolean valued)
    {
        // Levels stay null when none are given, so getKeptLevels can return null.
        this(name, type, null, valued);
    }
    
    public EntityDetectionPattern(String name, EntityType type, Collection<Integer> levels, boolean valued)
    {
        m_name = name;
        m_type = type;
        m_valued = valued;
        // The collection is stored without copying, so later changes by the caller show through
        // getKeptLevels.
        m_levels = levels;
    }
    
    public String getName()
    {
        return m_name;
    }
    
    public EntityType getType()
    {
        return m_type;
    }
    
    public boolean isValued()
    {
        return m_valued;
    }
    
    public Collection<Integer> getKeptLevels()
    {
        return m_levels;
    }
    
    private final String m_name;
    
    private final EntityType m_type;
    
    private final boolean m_valued;
    
    // The levels to keep, as a collection of levels; null when none were given.
    private final Collection<Integer> m_levels;
}
