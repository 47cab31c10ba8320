package com.seldevia.cis.service.internal.sequencing;

/**
 * Identifies a task set queue.
 */
abstract class TaskQueueId {

    /**
     * {@inheritDoc}
     * 
     * @see Object#equals(Object)
     */
    @Override
    public abstract boolean equals(Object object);

    /**
     * {@inheritDoc}
     * 
     * @see Object#hashCode()
     */
    @Override
    public abstract int hashCode();
}
