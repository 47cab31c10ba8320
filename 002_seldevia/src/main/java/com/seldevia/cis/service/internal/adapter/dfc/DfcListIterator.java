/*
 * Wraps a list's iterator as a content iterator that releases itself once exhausted. hasNext
 * reports false after close or at the end, and that false result also closes it, so next throws
 * NoSuchElementException from then on.
 */
package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentIterator;

import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * <p>
 * Iterates over a list. 
 * </p>
 *  
 */
class DfcListIterator<T> implements ContentIterator<T> {
   // ------------------------------------------------------------------
   // Data
   // ------------------------------------------------------------------

   private ListIterator<T> m_it;
   
   /**
    * Once set, hasNext always returns false, even if the list still has items left.
    */
   private boolean m_closed = false;
   
   // ------------------------------------------------------------------
   // Public implementation
   // ------------------------------------------------------------------
   
   DfcListIterator(List<T> list) {
      m_it = list.listIterator();
   }

   
   public final boolean hasNext() {
      // The short-circuit keeps m_it, which is null after close, from being touched.
      boolean res = (!m_closed) && m_it.hasNext();

      if (!res) {
         close();
      }
      
      return res;
   }

   
   public final T next() {
      if(!hasNext()) {
         throw new NoSuchElementException();
      }   

      return m_it.next();
   }


   public final void close() {
      // Repeat calls return here, so close may be called any number of times.
      if (m_closed) {
         return;
      }
      
      m_it = null;
      m_closed = true;
   }
   
}
