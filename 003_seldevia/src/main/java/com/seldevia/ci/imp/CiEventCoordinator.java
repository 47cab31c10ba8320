package com.seldevia.ci.imp;

import com.seldevia.ci.CiRes;
import com.seldevia.ci.ICiEvent;
import com.seldevia.ci.ICiEventListener;
import com.seldevia.ci.ICiService;

import java.util.Vector;

/**
 * Class to handle interaction between components of the CI server.
 */
public class CiEventCoordinator
{
   /**
    * Constructor for class <code>CiEventCoordinator</code>.
    */
   private CiEventCoordinator()
   {
      // Only createInstance calls this, and access() calls createInstance under the class lock. A
      // second construction throws, so there is one instance per class loader.
      if (mSingleInstance == null)
      {
         mSingleInstance = this;
         mListeners = new Vector(10, 10);
      }
      else
      {
         throw new RuntimeException(CiRes.getString("CI.Error.EventCoordinatorInstanceError"));
      }
   }

   /**
    * Access method.
    *
    * @return The event coordinator instance.
    */
   public static synchronized CiEventCoordinator access()
   {
      // access() is synchronized, so concurrent first calls create only one instance.
      if (mSingleInstance == null)
      {
         mSingleInstance = createInstance();
      }

      // Return the single instance to the caller.
      return mSingleInstance;
   }

   /**
    * Returns a new empty event object.
    *
    * @return A new event object.
    */
   public ICiEvent newEvent(int iType, String strObjectType)
   {
      return new CiEvent(iType, strObjectType);
   }

   /**
    * Sends an event to all listeners.
    */
   public void fireEvent(ICiEvent oEvent)
   {
      // Only send config events
      if (oEvent.getObjectType().equals("dm_ci_config") == false)
         return;

      // Enumerate through the list of listeners
      // to forward the event. Only forward the event, if the
      // ICiEventListener says it is ready to process.
      Object[] aListeners = mListeners.toArray();
      int iCount = aListeners.length;

      for (int iIndex = 0; iIndex < iCount; iIndex++)
      {
         // Get the listener object from the list.
         ICiEventListener oListener = (ICiEventListener) aListeners[iIndex];

         // If the listener for this index is not ready to process this event, do not notify it.
         // Just continue with the next one.
         if (oListener.isReadyToProcess() == false)
            continue;

         // Only listeners that are a CiService get the event; the cast
         // identifies them.
         boolean fListenerIsCiService = false;
         // The cast decides delivery. A listener that is not an ICiService throws
         // ClassCastException, which is swallowed, so that listener is skipped. Listeners that are
         // not ready are skipped as well and never receive this event later.
         ICiService oCiService = null;
         try
         {
            oCiService = (ICiService) oListener;
            fListenerIsCiService = true;
         }
         catch (Throwable t)
         {
         }

         if (fListenerIsCiService)
         {
            // Fire the event to this listener
            oListener.process(oEvent);
         }
      }
   }

   /**
    * Registers a new listener.
    *
    * @param oListener The new listener to access events.
    */
   public void registerListener(ICiEventListener oListener)
   {
      // Duplicates are not checked. A listener registered twice gets each event twice, and
      // unRegisterListener removes one registration per call.
      mListeners.addElement(oListener);
   }

   /**
    * Removes a listener.
    *
    * @param oListener The old listener to remove from the event coordinator.
    */
   public void unRegisterListener(ICiEventListener oListener)
   {
      synchronized (mListeners)
      {
         int iCount = mListeners.size();

         for (int iIndex = 0; iIndex < iCount; iIndex++)
         {
            ICiEventListener oListenerFromList = (ICiEventListener) mListeners.elementAt(iIndex);

            // This is an identity comparison, not equals(), and only the first match is removed.
            if (oListenerFromList == oListener)
            {
               // Remove the current listener object from the list.
               mListeners.removeElementAt(iIndex);
               break;
            }
         }
      }
   }

   /**
    * Creates a new instance of the event coordinator.
    *
    * @return The new event coordinator instance.
    */
   private static CiEventCoordinator createInstance()
   {
      CiEventCoordinator oEventCoordinator = new CiEventCoordinator();
      return oEventCoordinator;
   }

   // Member variables.
   private static CiEventCoordinator mSingleInstance = null;
   private Vector mListeners;
}
