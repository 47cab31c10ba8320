/*
 * Mutable working form of a detected entity, used while detection results are assembled.
 * Occurrences are added one at a time as text positions, a float confidence can be set, and
 * toReadOnlyEntity turns the entity into an EntityImpl. Entities sort by confidence from highest
 * to lowest. A copy made with a new path shares its occurrence list with the source entity.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.analysis.AnalysisResultPosition;
import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityType;
import com.seldevia.cis.yvv.internal.entity.EntityImpl;
import com.temis.uima.EntityOccurrence;
import com.temis.uima.RelationOccurrence;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This class represents an entity to adapt. It is used internally in the
 * entity detection. It can be compared to another entity instance based on the
 * confidence rate.
 */
class EditableEntity implements Comparable<EditableEntity>
{
    /**
     * Matches a single whitespace character, so runs of spaces give empty words: "New  York"
     * splits into "New", "", "York".
     */
    private static final Pattern WORD_SPLITTER = Pattern.compile("\\s");

    private final EntityType m_type;
    private final LuxidType m_luxidType;
    private final List<String> m_path;
    private final String[] m_fullPath;
    /**
     * Filled on the first getWords call and reused after that, which works because the path is
     * final.
     */
    private String[] m_words;

    private float m_confidence;

    private final List<AnalysisResultPosition> m_positions;

    EditableEntity(EntityType type, LuxidType luxidType, List<String> path, String[] fullPath)
    {
        assert type != null;
        assert luxidType != null;
        assert path != null && ! path.isEmpty();

        m_type = type;
        m_luxidType = luxidType;
        m_path = path;
        m_fullPath = fullPath;

        m_confidence = 0f;
        m_positions = new ArrayList<AnalysisResultPosition>();
    }

    EditableEntity(EditableEntity entity, List<String> path, String[] fullPath)
    {
        assert entity != null;
        assert path != null && ! path.isEmpty();

        m_type = entity.m_type;
        m_luxidType = entity.m_luxidType;
        m_path = path;
        m_fullPath = fullPath;

        m_confidence = entity.m_confidence;
        // The positions list is shared, not copied, so occurrences added to either entity appear
        // in both.
        m_positions = entity.m_positions;
    }

    void addOccurrence(EntityOccurrence entityOccurrence)
    {
        // Each occurrence becomes a position built from its begin and end offsets; duplicates are
        // kept, so the same span added twice counts twice.
        m_positions.add(
            new AnalysisResultPosition(entityOccurrence.getBegin(), entityOccurrence.getEnd()));
        if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "For entity " + m_path + " text=[" + entityOccurrence.getCoveredText()
                + "], startIndex=" + entityOccurrence.getBegin() + ", endIndex=" + entityOccurrence.getEnd());
        }
    }

    void addOccurrence(RelationOccurrence relationOccurrence)
    {
        // Relation occurrences go into the same position list as entity occurrences, so both count
        // toward the occurrence total.
        m_positions.add(
            new AnalysisResultPosition(relationOccurrence.getBegin(), relationOccurrence.getEnd()));
        if (Logger.DETAILED_LOGS_ENABLED && Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "For relation " + m_path + " text=[" + relationOccurrence.getCoveredText()
                + "], startIndex=" + relationOccurrence.getBegin() + ", endIndex=" + relationOccurrence.getEnd());
        }
    }

    EntityType getType()
    {
        return m_type;
    }

    LuxidType getLuxidType()
    {
        return m_luxidType;
    }

    List<String> getPath()
    {
        return m_path;
    }

    String[] getFullPath()
    {
        return m_fullPath;
    }

    EntityId getId()
    {
        // Builds a new EntityId from type and path on each call.
        return new EntityId(m_type, m_path);
    }

    String getLastPathElement()
    {
        // Relies on the constructor's non-empty path rule; an empty path would throw here.
        return m_path.get(m_path.size() - 1);
    }

    String[] getWords()
    {
        if (m_words == null)
        {
            m_words = WORD_SPLITTER.split(getLastPathElement());
        }
        return m_words;
    }

    int getOccurrenceCount()
    {
        return m_positions.size();
    }

    List<AnalysisResultPosition> getOccurrences()
    {
        return m_positions;
    }

    float getConfidence()
    {
        return m_confidence;
    }

    void setConfidence(float confidence)
    {
        m_confidence = confidence;
    }

    Entity toReadOnlyEntity()
    {
        // Truncates toward zero, then clamps to 0..255: 312.7 gives 255, 87.9 gives 87 and -3.5
        // gives 0.
        int confidence = Math.max(Math.min((int) m_confidence, 0xFF), 0);
        // The read-only entity gets this entity's path and positions lists, so later additions
        // here stay visible through it.
        return new EntityImpl(m_type, m_path, confidence, m_positions);
    }

    /**
     * Compares this object with the specified object for order
     * <p/>
     * The natural ordering for this class is based on the confidence criterion
     *
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(EditableEntity o)
    {
        // Returns 1 when this confidence is lower, which sorts higher-confidence entities first:
        // 80 against 50 gives -1.
        if (m_confidence < o.m_confidence)
        { // see if its less  than
            return 1;
        }
        else if (m_confidence == o.m_confidence)
        { // see if its equal
            return 0;
        }
        else
        { // if not, then thisObject is bigger
            return - 1;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder eBuilder = new StringBuilder();
        eBuilder.append(m_type).append("(").append(m_luxidType).append(")");
        eBuilder.append(" ").append(m_path);
        eBuilder.append(" occ=").append(m_positions.size());
        eBuilder.append(" conf=").append(m_confidence);
        return eBuilder.toString();
    }
}
