package com.seldevia.cis.service.internal.sequencing;

/**
 *
 * Special {@link TaskQueue} identified by an {@link IdentityId}.
 * As soon as the queue becomes empty when a task is polled, it is
 * marked as no longer supplied and closed.
 *
 */

class PriorityTaskQueue extends TaskQueue {

    // ///////////////////////////////////////////////////
    // Construction interface
    // ///////////////////////////////////////////////////

    /**
     *
     * Constructor.
     *
     */
    PriorityTaskQueue(int tasksClue) {
        // Each queue gets a fresh IdentityId, so no two priority queues share an id.
        super(new IdentityId(), tasksClue);
    }


    // ///////////////////////////////////////////////////
    // TaskQueue implementation
    // ///////////////////////////////////////////////////

    @Override
    Task pollTask() {  
        
        Task pt;
        // The poll, the emptiness check and the close run under the queue's synchronization
        // object, forming one step for any code that uses that same object.
        synchronized (getSynchronizationObject()) {
            
            pt = super.pollTask();
            
            // Once empty, the queue is no longer supplied and gets closed.
            if (this.isEmpty()) {
                setNoMoreSupplied();
                close();
            }
        }
                
        return pt;
    }

    
    /**
     * Nothing extra to release when closing.
     */
    @Override
    void doClose() {
        // do nothing
    }
}
