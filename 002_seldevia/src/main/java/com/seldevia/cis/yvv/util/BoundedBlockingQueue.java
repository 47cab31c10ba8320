package com.seldevia.cis.yvv.util;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Bounded queue of elements with blocking.
 */
public class BoundedBlockingQueue<E> {

    // Underlying queue
    private final LinkedList<E> m_queue;
    // Capacity of the queue
    private final int m_capacity;

    // Constructor
    public BoundedBlockingQueue(int capacity) {
        // Capacity must be positive. The assert checks this only when assertions are enabled.
        assert (capacity > 0);
        m_queue = new LinkedList<E>();
        m_capacity = capacity;
    }

    /**
     * Insert the specified element into this queue if it is possible to do so
     * immediately without violating capacity restrictions, returning true upon
     * success and false if no space is currently available.
     */
    public synchronized boolean offer(E element) {
        int size = m_queue.size();
        boolean roomsAvailable = (size < m_capacity);
        if (roomsAvailable) {
            m_queue.offer(element);
            // Wakes waiters only when the queue goes from empty to non-empty, the only change
            // take() waits for.
            if (size == 0) {
                notifyAll();
            }
        }
        return roomsAvailable;
    }

    /**
     * Insert the specified element into this queue, waiting if necessary for
     * space to become available.
     */
    public synchronized void put(E element) throws InterruptedException {
        // put and take share this monitor, so a wakeup may be for the other side; the loop
        // rechecks the size.
        while (m_queue.size() == m_capacity) {
            wait();
        }
        // The lock is still held and size is below capacity, so this offer always succeeds.
        offer(element);
    }

    /**
     * Insert the specified element at the head of this queue, waiting if necessary for
     * space to become available.
     */
    public synchronized void putHead(E element) throws InterruptedException {
        while (m_queue.size() == m_capacity) {
            wait();
        }
        m_queue.addFirst(element);
        if (m_queue.size() == 1) {
            notifyAll();
        }
    }

    /**
     * Removes the first occurrence of the specified element, returning true if it was present.
     */
    public synchronized boolean remove(Object element) {
        boolean full = (m_queue.size() == m_capacity);
        boolean removed = m_queue.remove(element);
        if (removed && full) {
            notifyAll();
        }
        return removed;
    }

    /**
     * Removes all elements.
     */
    public synchronized void clear() {
        m_queue.clear();
        notifyAll();
    }

    public synchronized boolean contains(Object element) {
        return m_queue.contains(element);
    }

    public synchronized int size() {
        return m_queue.size();
    }

    /**
     * Iterator over the elements, head first; callers iterate while holding this queue's monitor.
     */
    public Iterator<E> iterator() {
        return m_queue.iterator();
    }

    /**
     * Retrieve and remove the head of this queue, or return null if this queue
     * is empty.
     */
    public synchronized E poll() {
        boolean full = (m_queue.size() == m_capacity);
        E element = m_queue.poll();
        // Wakes waiters only when leaving the full state, the only change put() waits for.
        if (full) {
            notifyAll();
        }
        return element;
    }

    /**
     * Retrieve and remove the head of this queue, waiting if necessary until an
     * element becomes available.
     */
    public synchronized E take() throws InterruptedException {
        while (m_queue.size() == 0) {
            wait();
        }
        // The queue is non-empty here, so poll removes the head, and waiters on a full queue are
        // woken.
        return poll();
    }

    /**
     * Returns <tt>true</tt> if this collection contains no elements.
     */
    public synchronized boolean isEmpty() {
        return m_queue.size() == 0;
    }

    /**
     * Returns the number of additional elements that this queue can ideally (in
     * the absence of memory or resource constraints) accept without blocking.
     */
    public synchronized int remainingCapacity() {
        return m_capacity - m_queue.size();
    }
}
