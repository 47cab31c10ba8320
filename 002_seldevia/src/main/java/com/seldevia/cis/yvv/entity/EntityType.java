/*
 * Names an entity type and marks the three predefined ones as built-in; the public constructor
 * always makes a type that is not built-in. Equality and hashing use only the name, so new
 * EntityType("CISPerson") equals BUILTIN_PERSON even though isBuiltin differs.
 */
package com.seldevia.cis.yvv.entity;

/** 
 * Entities have an arbitrary type which is user defined.
 * Additionally, the entity detection component provides several built-in types.
 */

public class EntityType {
    private static final String PERSON_NAME = "CISPerson";
    
    private static final String COMPANY_NAME = "CISCompany";
    
    private static final String LOCATION_NAME = "CISLocation";
    
    public static final EntityType BUILTIN_PERSON = new EntityType(PERSON_NAME, true);
    public static final EntityType BUILTIN_COMPANY = new EntityType(COMPANY_NAME, true);
    public static final EntityType BUILTIN_LOCATION = new EntityType(LOCATION_NAME, true);
    
    /**
     * Private, so only this class can create built-in types.
     */
    private EntityType(String name, boolean builtin)
    {
        m_name = name;
        m_builtin = builtin;
    }
    
    public EntityType(String name)
    {
        this (name, false);
    }

    public String getName()
    {
        return m_name;
    }
    
    public boolean isBuiltin()
    {
        return m_builtin;
    }
    
    public boolean equals(Object object)
    {
        if(object instanceof EntityType)
        {
            EntityType type = (EntityType) object;
            return m_name.equals(type.m_name);
        }
        else
        {
            return false;
        }
    }
    
    public int hashCode()
    {
        // Hashes only the name, matching equals, which also compares only the name.
        return 31 * m_name.hashCode();
    }
    
    public String toString()
    {
        return m_name;
    }
    
    private final String m_name;
    
    private final boolean m_builtin;
}
