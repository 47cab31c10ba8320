package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;
import com.seldevia.cis.service.internal.content.ContentIteratorObjectFactory;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * <p>
 * Iterates over objects returned by a DFC query, while managing exceptions at the 
 * appropriate levels.
 * </p>
 * 
 */
class DfcIterator<T> implements ContentIterator<T> {
   // ------------------------------------------------------------------
   // Data structures
   // ------------------------------------------------------------------
   
   /** The collection over which to iterate. */
   private IDfCollection m_colle;

   /** Factory that creates objects of type T from the given attributes. */
   private final ContentIteratorObjectFactory<T> m_cif;

   /** Caches the names of the attributes needed by the factory. */
   private final Collection<String> m_attributesNames;

   /** Caches objects' attributes names and values temporary. */
   private final Map<String, String> m_attributes;

   /** Caches whether hasNext() has been called since the last next() call. */
   private boolean m_checkedNext = false;
   
   /** The result of the last hasNext(). */
   private boolean m_hasNext = true;
   
   /** Indicates whether this iterator has been closed. */
   private boolean m_closed = false;
   
   
   // ------------------------------------------------------------------
   // Public interface
   // ------------------------------------------------------------------

   /**
    * Creates an iterator over the given collection, and retrieving the attributes needed for
    * creating the objects of type T that will be returned.
    * 
    * @param colle
    *           a DFC collection, to be set up and ready when this constructor is called
    * @param cif
    *           factory that creates objects of type T from attributes
    */
   DfcIterator(IDfCollection colle, ContentIteratorObjectFactory<T> cif) {
      assert colle != null;
      assert cif != null;

      m_colle = colle;
      m_cif = cif;
      m_attributesNames = cif.getRequiredAttributes();
      m_attributes = new HashMap<String, String>(m_attributesNames.size());
   }

   
   /**
    * Returns <code>true</code> if there is at least one more result to be returned by this 
    * iterator.
    * 
    * @throws ContentException
    *            if not enough data is available in the underlying collection, or on error while 
    *            accessing the underlying collection
    */
   public final boolean hasNext() 
   throws ContentException {
      try {
         // This flag makes repeated hasNext() calls idempotent. The collection advances only on
         // the first call after a next(), so calling hasNext() twice never skips a row.
         if (!m_checkedNext) {
            m_checkedNext = true;
            
            // Once m_hasNext is false it stays false. After the end has been reached, m_colle is
            // never touched again, and it is null after close().
            if (m_hasNext) {
               // The short-circuit keeps a closed iterator from calling next() on the released,
               // nulled collection.
               m_hasNext = (!m_closed) && m_colle.next();
               
               if (Logger.isDebugEnabled(this)) {
                  Logger.logDebug(this, "m_hasNext="+m_hasNext+", m_closed="+m_closed);
               }
               // Closing on exhaustion releases the collection even if the caller never calls
               // close().
               if (!m_hasNext) {
                  // end of collection: last call to hasNext() returns false, so we will tidy up now
                  close();
               }
            }
         }
      
         return m_hasNext;

       // DfcIterator does not initialize the collection we are iterating over, since we are mainly
       // used to iterate over collections returned by queries. However we must try and put things
       // in their best state possible, so we must still catch exceptions in order to properly clean
       // up the state.
      } 
      catch(DfException dfe) {
         // silentClose() is used so that the DfException is what gets reported, not a secondary
         // failure while closing.
         silentClose();
         throw new ContentException(dfe);
      }
   }


   /**
    * Return the next object.
    * 
    * @return objects of type T constructed from the collection's current values
    * 
    * @throws NoSuchElementException
    *            if there is no additional result to be returned
    * @throws ContentException
    *            if there is a problem creating/returning the next element, or on error accessing the
    *            the repository. Note that if hasNext() returns true, this doesn't mean that no 
    *            exception can occur, e.g. next() may generate an exception if data has been modified 
    *            in the underlying repository (simply because query has been executed "live", without 
    *            an "isolation level" that corresponds to a unique set of states for all objects in the
    *            repository) 
    */
   public final T next() 
   throws ContentException {
      try {
         if(!hasNext()) {
            throw new NoSuchElementException();
         }   
         // The flag is cleared before the row is built, so the following hasNext() advances to a
         // new row. If building fails, the iterator is closed anyway.
         m_checkedNext = false;
   
         return buildObject();
      }
      catch(ContentException ce) {
         // Any failure closes the iterator. A later hasNext() then returns false because m_closed
         // is set.
         silentClose();
         throw ce;
      }
   }


   /**
    * Closes the iterator. No resource should remain open after calling this method. 
    * 
    * @throws ContentException
    *             if there is a problem when closing the DFC collection
    */
   public final void close() 
   throws ContentException {
      try {
         if (m_closed) {
            return;
         }
         
         m_colle.close();
         // m_closed is set only after a successful close, so if m_colle.close() throws, a later
         // close() tries again.
         m_colle = null;
         m_closed = true;
      }
      catch (DfException dfe) {
         throw new ContentException(dfe);
      }
   }
   
   
   // ------------------------------------------------------------------
   // Internal implementation
   // ------------------------------------------------------------------

   /**
    * Silently closes the iterator, without any complaining even if an exception occur while
    * closing.
    */
   protected final void silentClose() {
      try {
         close();
      }
      catch (ContentException ce) {
         // Nothing to do here
      }
   }

   
   /**
    * Creates an object by using the given factory and the required attributes.
    */
   private T buildObject() 
   throws ContentException {
      try {
         // The same map instance is refilled for every row and handed to the factory each time, so
         // the factory should copy whatever it keeps. Clearing it drops values from the previous
         // row.
         m_attributes.clear();
         for (String name : m_attributesNames) {
            m_attributes.put(name, m_colle.getString(name));
         }
   
         return m_cif.createIteratedObject(m_attributes);
      }
      catch (DfException dfe) {
         silentClose();
         throw new ContentException(dfe);
      }
   }

}
