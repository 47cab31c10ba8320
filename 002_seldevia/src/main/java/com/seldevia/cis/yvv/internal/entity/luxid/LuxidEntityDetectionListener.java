/*
 * Receives UIMA collection-processing callbacks and passes their outcome on to entity detection
 * tasks. Most lifecycle callbacks only log at debug level. aborted also signals a broken
 * connection to the task manager. For each finished CAS, the task is looked up through the task-id
 * manager and told either of an error or of completion with the CAS. A CAS with no task, or one
 * whose id cannot be read, is logged and dropped.
 */
package com.seldevia.cis.yvv.internal.entity.luxid;

import com.seldevia.cis.shared.log.Logger;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.collection.EntityProcessStatus;
import org.apache.uima.collection.StatusCallbackListener;

class LuxidEntityDetectionListener implements StatusCallbackListener
{
   public void initializationComplete()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Initialization complete");
      }
   }
   
   public void batchProcessComplete()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Batch processing complete");
      }
   }

   public void collectionProcessComplete()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Collection processing complete");
      }
   }
   
   public void paused()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Processing paused");
      }
   }

   public void resumed()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Processing resumed");
      }
   }

   public void aborted()
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this, "Entity detection processing aborted");
      }
      
      try {
         // Failures while signalling are logged and not rethrown, so the callback returns normally
         // whatever happens.
         EntityDetectionTaskManager.access().signalBrokenConnection();
      }
      catch (InterruptedException e) {
         Logger.logError(this, e);
         // Catching InterruptedException clears the thread's interrupt flag, so it is set again
         // here for code further up the stack to see.
         Thread.currentThread().interrupt();
      }
      catch (LuxidException e) {
         Logger.logError(this, e);
      }
   }
   
   public void entityProcessComplete(CAS cas, EntityProcessStatus status)
   {
      if (Logger.isDebugEnabled(this)) {
         Logger.logDebug(this,
                         "Entity processing complete" +
                         (status.isException() ? ", exception=" + status.getExceptions() : ""));
      }

      EntityDetectionTask task;
      try {
         task = TaskIdManager.access().getTask(cas);
         // A null task leaves no one to notify, so the CAS is dropped after a debug log.
         if (task == null) {
            if (Logger.isDebugEnabled(this)) {
               Logger.logDebug(this, "Invalid document id in the processed CAS");
            }
            return;
         }
      }
      catch (CASException e) {
         Logger.logError(this, "Cannot get the document id in the processed CAS", e);
         return;
      }
      catch (LuxidException e) {
         Logger.logError(this, "Cannot get the document id in the processed CAS", e);
         return;
      }

      // An error takes precedence: when the status carries exceptions, the task never receives the
      // CAS.
      if (status.isException()) {
         // Only the first of the reported exceptions is passed on
         task.taskError((Throwable) status.getExceptions().get(0));
      } else {
         task.taskComplete(cas);
      }
   }
}
