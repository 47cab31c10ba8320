/*
 * Stand-in for the entity-extraction server's client library: reads a node of the entity
 * hierarchy.
 */
package com.temis.uima.util;

import java.util.LinkedList;

import com.temis.uima.Entity;

/**
 * Reads the path of a node of the entity hierarchy.
 */
public class EntityHelper
{
    private final Entity m_entity;

    public EntityHelper(Entity entity)
    {
        m_entity = entity;
    }

    /**
     * Returns the values from the root of the hierarchy down to the node, e.g. {"Entity",
     * "Person", "John Smith"}.
     */
    public String[] getPath()
    {
        LinkedList<String> path = new LinkedList<String>();
        for (Entity node = m_entity; node != null; node = node.getEntity()) {
            path.addFirst(node.getValue());
        }
        return path.toArray(new String[path.size()]);
    }
}
