/*
 * Keeps a single detection time, fixed at construction and returned unchanged; the result summary
 * reports it under a nanoseconds label.
 */
package com.seldevia.cis.yvv.internal.entity;

import com.seldevia.cis.yvv.entity.EntityDetectionStatistics;

public class EntityDetectionStatisticsImpl implements EntityDetectionStatistics
{
    private final long m_detectionTime;

    public EntityDetectionStatisticsImpl(long time)
    {
        m_detectionTime = time;
    }

    @Override
    public long getDetectionTime()
    {
        return m_detectionTime;
    }
}
