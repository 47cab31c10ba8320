package com.seldevia.cis.yvv.entity;

/**
 * Represents statistics about entity detection.
 *
 */
public interface EntityDetectionStatistics
{
    /**
     * Gets the time elapsed to detect entities in a given text.
     * @return a positive number of milliseconds.
     */
    long getDetectionTime();
}
