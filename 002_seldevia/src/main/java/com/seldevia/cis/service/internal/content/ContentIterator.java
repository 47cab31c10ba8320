package com.seldevia.cis.service.internal.content;

/**
 * Iterates over content objects (docsets, documents, queue items). Fetching the next object may
 * access the repository, hence the checked exceptions. close() must be called when done.
 */
public interface ContentIterator<T> {

	/**
	 * An iterator without elements.
	 */
	@SuppressWarnings("rawtypes")
	public static final ContentIterator EMPTY_ITERATOR = new ContentIterator() {
		public boolean hasNext() {
			return false;
		}

		public Object next() {
			throw new java.util.NoSuchElementException();
		}

		public void close() {
		}
	};

	public boolean hasNext() throws ContentException;

	public T next() throws ContentException;

	/**
	 * Releases the resources held by the iteration.
	 */
	public void close() throws ContentException;
}
