/*
 * Identifies an entity by its type and path, so two ids with the same type and equal path lists
 * are equal and can key hash maps. The hash is computed once in the constructor, so the path's
 * contents are assumed not to change afterwards.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.yvv.entity.EntityType;

import java.util.List;

/**
 * Internal object used to uniquely identify an Entity.
 */
class EntityId {

    private final EntityType m_type;

    private final List<String> m_path;

    private final int m_hashCode;

    EntityId(EntityType type, List<String> path) {
        assert (type != null);
        assert (path != null && !path.isEmpty());
        m_type = type;
        m_path = path;
        m_hashCode = computeHashCode();
    }

    @Override
    public boolean equals(Object o) {
        assert (o instanceof EntityId);
        EntityId id = (EntityId)o;
        return (m_type == id.m_type && m_path.equals(id.m_path));
    }

    @Override
    public int hashCode() {
        return m_hashCode;
    }

    @Override
    public String toString() {
        return m_path.toString();
    }

    /**
     * Compute the hash code like String.hashCode() does.
     */
    private int computeHashCode() {
        // Starts from the type name's hash, then folds in each path element as h*31+e; for a type
        // hash t and a path [a], the result is t*31 plus a's hash.
        int hashCode = m_type.getName().hashCode();
        for (String pathElement : m_path)
            hashCode = hashCode * 31 + pathElement.hashCode();
        return hashCode;
    }

}
