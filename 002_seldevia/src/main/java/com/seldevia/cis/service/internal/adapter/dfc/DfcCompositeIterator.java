package com.seldevia.cis.service.internal.adapter.dfc;

import com.seldevia.cis.service.internal.content.ContentException;
import com.seldevia.cis.service.internal.content.ContentIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * iterator that combines multiple iterators.
 *
 * @param <T>
 *          the element type
 */
class DfcCompositeIterator<T> implements ContentIterator<T>{
	/**
	 * List to store iterators
	 */
	private List<ContentIterator<T>> m_list;
	
	/**
	 * use listIterator to iterate on the iterator list
	 */
	private ListIterator<ContentIterator<T>> m_composite_iterator;
	
	/**
	 * iterator currently being consumed.
	 * need to store this value to close it when finished
	 */
	private ContentIterator<T> m_element_T_it;
    
	/**
	 * flag to restrict the \"loading\" of new iterators
	 */
	private boolean m_iteration_started = false;
	/**
	 * flag if this iterator is closed.
	 */
	private boolean m_closed = false;

	/**
	 * generic constructor
	 *
	 * @param contentIterator
	 * @throws ContentException
	 */
	DfcCompositeIterator(ContentIterator<T> contentIterator) throws ContentException{
		assert contentIterator != null : "null parameter";
		m_list = new ArrayList<ContentIterator<T>>(); 
		add(contentIterator);
	}
    
	/**
	 * add a new iterator.
	 *
	 * @param contentIterator
	 * @throws ContentException
	 */
	void add(ContentIterator<T> contentIterator) throws ContentException{
		// New iterators are refused once hasNext has run. m_list is being walked by a list
		// iterator, and changing the ArrayList would make that iterator fail fast.
		if(m_iteration_started)
			throw new ContentException("The iteration is started in \"composite iterator\", you can't add a new iterator in this list");
		// Null and already empty iterators are not kept, so every kept iterator had at least one
		// element when it was added.
		if(contentIterator != null && contentIterator.hasNext())
			m_list.add(contentIterator);
	}
	
	/**
	 * method to check if iterator contains another element.
	 * WARNING: this method might have a side effect: it close unnecessary iterators.
	 * @return false at end or is closed, true otherwise
	 * @throws ContentException
	 */
	public boolean hasNext() throws ContentException {
		// The first call starts the walk. An empty list closes this iterator at once and reports
		// the end.
		if(!m_iteration_started && !m_closed){
			m_iteration_started = true;
			m_composite_iterator = m_list.listIterator();
			if(m_composite_iterator.hasNext())
				m_element_T_it = m_composite_iterator.next();
			else{
				close();
				return false;
			}
		}
		
		if(m_closed)
			return false;
		
		// An exhausted iterator is closed before moving on. One step forward is enough, because
		// add only keeps iterators that had elements.
		if(!m_element_T_it.hasNext())
		{
			m_element_T_it.close();//close() of exhausted iterator
			
			if(m_composite_iterator.hasNext()){
				m_element_T_it = m_composite_iterator.next();//step to the real next element
				return m_element_T_it.hasNext();//delegate to the next iterator
			}
			else
			{
				close();
				return false;
			}
		}
		return true;
	}

	/**
	 * the real iteration step.
	 *
	 * @throws ContentException : NoSuchElementException if closed iterator or at end
	 */
	public T next() throws ContentException {
		// At the end this closes everything and throws the unchecked NoSuchElementException rather
		// than a ContentException.
		if(hasNext())
			return m_element_T_it.next();
		else
		{
			close();
			throw new NoSuchElementException();
		}
	}

	/**
	 * Closes this iterator and all remaining underlying iterators.
	 * Called by {@link #hasNext} once the end is reached; may also be called explicitly.
	 */
	public void close() throws ContentException {
		// Repeated calls do nothing.
		if(m_closed)
			return;
		m_closed = true;
		// If close comes before hasNext, the walk starts at the head so every added iterator still
		// gets closed.
		if(m_composite_iterator == null)
			m_composite_iterator = m_list.listIterator();
		boolean bResult;
		// The current iterator is closed before stepping, then each one not yet reached. Iterators
		// behind the cursor were already closed by hasNext.
		do{
			if(m_element_T_it != null)
				m_element_T_it.close();//close all unclosed ones;
			bResult = m_composite_iterator.hasNext();
			if(bResult)
				m_element_T_it = m_composite_iterator.next();
		} while(bResult);//WARNING: the order is important
		
		m_list = null;
		m_composite_iterator = null;
		m_element_T_it = null;
	}
}
