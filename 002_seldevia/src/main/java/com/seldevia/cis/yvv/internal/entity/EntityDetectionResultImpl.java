/*
 * Carries the result of entity detection for one document. The entity collection and statistics
 * given to the constructor are kept and returned as is, while the document info and processing
 * status go to the superclass. getStatsSummary turns the document info and the detection time into
 * one line of text.
 */
package com.seldevia.cis.yvv.internal.entity;

import com.seldevia.cis.yvv.entity.Entity;
import com.seldevia.cis.yvv.entity.EntityDetectionResult;
import com.seldevia.cis.yvv.entity.EntityDetectionStatistics;
import com.seldevia.cis.yvv.internal.status.AbstractResultStatus;
import com.seldevia.cis.yvv.status.ProcessingStatus;

import java.util.Collection;

/**
 * This is an implementation of an entities detection result.
 */
public class EntityDetectionResultImpl extends AbstractResultStatus implements EntityDetectionResult
{
    private final EntityDetectionStatistics m_stats;
    private final Collection<Entity> m_detectedEntities;

    public EntityDetectionResultImpl(String docInfo, ProcessingStatus status, Collection<Entity> detectedEntities,
            EntityDetectionStatistics stats)
    {
        super(docInfo, status);
        m_detectedEntities = detectedEntities;
        m_stats = stats;
    }

    @Override
    public Collection<Entity> getDetectedEntities()
    {
        return m_detectedEntities;
    }

    @Override
    public EntityDetectionStatistics getStats()
    {
        return m_stats;
    }

    @Override
    public String getStatsSummary()
    {
        // Needs non-null statistics. With doc info "d1" and time 1500 it yields "Statistics (ns)
        // for document [d1], entity detection=1500".
        return new StringBuilder().append("Statistics (ns) for document [").append(getDocInfo())
                .append("]").append(", entity detection=").append(m_stats.getDetectionTime()).toString();
    }
}
