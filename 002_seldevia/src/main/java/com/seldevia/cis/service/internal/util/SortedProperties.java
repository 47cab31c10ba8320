/*
 * Extends Properties so that keys() enumerates the keys in ascending order of their toString()
 * values instead of hash-table order. Each call copies the current key set into a list, sorts it
 * with one shared stateless comparator, and wraps the list's iterator in a small Enumeration
 * adapter.
 */
package com.seldevia.cis.service.internal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A Properties object which sorts the keys alphabetically
 */
public class SortedProperties extends Properties {
    public Enumeration<Object> keys() {
		List<Object> propKeyList = new ArrayList<Object>(keySet());
		// The comparison uses String.compareTo, so it is case-sensitive: "B.key" sorts before
		// "a.key" because uppercase letters have lower char values.
		Collections.sort(propKeyList, PropertyKeyComparator.INSTANCE);
		return new IteratorEnumeration<Object>(propKeyList.iterator());
	}

	private static class IteratorEnumeration<T> implements Enumeration<T> {
		private final Iterator<T> m_iterator;

		private IteratorEnumeration(Iterator<T> m_iterator) {
			this.m_iterator = m_iterator;
		}

		public boolean hasMoreElements() {
			return m_iterator.hasNext();
		}

		public T nextElement() {
			return m_iterator.next();
		}
	}

	private static class PropertyKeyComparator implements Comparator<Object> {
		private static final PropertyKeyComparator INSTANCE = new PropertyKeyComparator();

		/**
		 * Compare propKey1 and propKey2 as strings, using the toString method.
		 *
		 * @see Comparator#compare(Object, Object)
		 */
		public int compare(Object propKey1, Object propKey2) {
			return propKey1.toString().compareTo(propKey2.toString());
		}
	}

}
