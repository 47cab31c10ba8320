package com.seldevia.cis.service.internal.sequencing;

/**
 * A task queue with optional priority.
 *
 */
class PrioritaryTaskQueue extends TaskQueue {
    PrioritaryTaskQueue(int maxTasks) {
        super(new IdentityId(), maxTasks);
        
    }
    
    @Override
    Task pollTask() {
        // The lock makes the poll, the emptiness check and the close one atomic step.
        synchronized (getSynchronizationObject()) {
            Task t = super.pollTask();
            // Taking the last task closes the queue for any further supply.
            if (isEmpty()) {
                //No more tasks in the queue
                setNoMoreSupplied();
                //There can be no more supply
                close();
            }
            return t;
        }        
    }    
   
    @Override
    void doClose() {
        //Nothing to release
    }    
}
