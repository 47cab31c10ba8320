/*
 * Wraps a task set's identifier so that queues fed by the same task set compare equal, which lets
 * the sequencer find a pending queue for a re-added task set and append the new queue to it.
 */
package com.seldevia.cis.service.internal.sequencing;

/**
 * Queue identified by {@link TaskSet}
 */
class TaskSetTaskQueueId extends TaskQueueId {

    /** TaskSet identifier. */
    private final TaskSetId m_taskSetId;

    /**
     * Constructor.
     * 
     * @param taskSet
     */
    TaskSetTaskQueueId(TaskSet taskSet) {
        m_taskSetId = taskSet.getId();
        assert m_taskSetId != null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Derived only from the task set id, so ids equal under equals also share a hash; an id
        // hashing to 2 gives 62.
        return 31 * m_taskSetId.hashCode();
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object object) {
        // A null argument or another kind of queue id fails this test and is never equal.
        if (object instanceof TaskSetTaskQueueId) {
            TaskSetTaskQueueId other = (TaskSetTaskQueueId) object;
            return other.m_taskSetId.equals(m_taskSetId);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * 
     * @see Object#toString()
     */
    @Override
    public String toString() {
        return m_taskSetId.toString();
    }
}
