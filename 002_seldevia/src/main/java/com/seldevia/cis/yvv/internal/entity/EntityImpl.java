/*
 * Read-only entity handed out as a detection result: a type, a path, a confidence from 0 to 255
 * and the list of text positions where it was found, with the occurrence count derived from that
 * list rather than stored.
 */
package com.seldevia.cis.yvv.internal.entity;

import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;

import java.util.Collections;
import java.util.List;

/**
 * A not-modifiable entity class used to return entity detection results.
 */
public class EntityImpl implements Entity
{
    private final EntityType m_type;
    private final List<String> m_path;
    private final int m_confidence;
    private final List<AnalysisResultPosition> m_positions;

    public EntityImpl(EntityType type, List<String> path, int confidence,
            List<AnalysisResultPosition> positions)
    {
        // These checks run only when assertions are enabled, so without them bad arguments are
        // stored unchecked.
        assert type != null;
        assert path != null && ! path.isEmpty();
        assert 0 <= confidence && confidence <= 255;
        assert positions != null;

        m_type = type;
        // Wraps the path in an unmodifiable view, so callers cannot change it through this entity,
        // though changes made to the passed list still show through.
        m_path = Collections.unmodifiableList(path);
        m_confidence = confidence;
        // The positions list is stored as given, without a read-only wrapper.
        m_positions = positions;
    }

    /**
     * Returns the entity type
     *
     * @return EntityType
     * @see com.seldevia.cis.yvv.entity.Entity#getType()
     */
    @Override
    public EntityType getType()
    {
        return m_type;
    }

    @Override
    public List<String> getPath()
    {
        return m_path;
    }

    @Override
    public int getOccurrenceCount()
    {
        // Equals the number of positions, so an entity with three positions reports 3.
        return m_positions.size();
    }

    @Override
    public int getConfidence()
    {
        return m_confidence;
    }

    @Override
    public List<AnalysisResultPosition> getPositions()
    {
        return m_positions;
    }

    @Override
    public String toString()
    {
        StringBuilder eBuilder = new StringBuilder();
        eBuilder.append(m_type);
        eBuilder.append(" ").append(m_path);
        eBuilder.append(" occ=").append(m_positions.size());
        eBuilder.append(" conf=").append(m_confidence);
        return eBuilder.toString();
    }
}
