/*
 * Relation pattern that reuses the parent's name as the action and the parent's levels as the
 * action levels. It adds two role names, each with an optional collection of kept levels. The
 * parent's boolean flag is always false.
 */
package com.seldevia.cis.yvv.entity;

import java.util.Collection;

public class RelationDetectionPattern extends EntityDetectionPattern
{
    public RelationDetectionPattern(String action, String role1, String role2, EntityType type)
    {
        // Leaves the action levels and both role level collections null.
        this(action, role1, role2, type, null, null, null);
    }
    
    public RelationDetectionPattern(String action, String role1, String role2, EntityType type, Collection<Integer> actionLevels, Collection<Integer> role1KeptLevels, Collection<Integer> role2KeptLevels)
    {
        // The action is stored as the parent's name, so getAction and getName return the same
        // value, and EntityDetectionPlan keys relations by it as the verb.
        super(action, type, actionLevels, false);
        m_role1 = role1;
        m_role2 = role2;
        m_role1Levels = role1KeptLevels;
        m_role2Levels = role2KeptLevels;
    }
    
    public String getAction()
    {
        return getName();
    }
    
    public String getRole1()
    {
        return m_role1;
    }
    
    public Collection<Integer> getRole1KeptLevels()
    {
        return m_role1Levels;
    }
    
    public Collection<Integer> getRole2KeptLevels()
    {
        return m_role2Levels;
    }
    
    public String getRole2()
    {
        return m_role2;
    }
    
    private final String m_role1;
    
    private final String m_role2;
    
    private final Collection<Integer> m_role1Levels;
    
    private final Collection<Integer> m_role2Levels;
}
