package com.seldevia.cis.yvv.util.buffer;

import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.CollectionUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Allocates memory mapping buffers from memory of the kernel of the operating system that can be shared among threads
 * without freeing them.
 *
 */
class ThreadBufferFactory implements DirectBufferFactory {

    /**
     * All of direct buffers allocated by the currently alive threads mapped against that thread.
     * <p>
     * These buffers will be released as soon as the owner thread will be dead so that they can be reused (i.e. memory
     * mapping can be shared among threads).
     * </p>
     */
    private final Map<Thread, List<ByteBuffer>> m_allocatedBuffers = new HashMap<Thread, List<ByteBuffer>>();

    /**
     * All of direct buffers allocated by dead threads mapped by their capacity which can be reused from other threads.
     */
    private final Map<Integer, Queue<ByteBuffer>> m_releasedBuffers = new HashMap<Integer, Queue<ByteBuffer>>();

    /**
     * Synchronized because both maps are plain HashMaps shared by all callers. Dead threads are
     * released first so their buffers can already serve this request.
     */
    @Override
    public synchronized ByteBuffer createDirectBuffer(final int capacity) {

        // Frees the buffers that have been allocated by dead threads and thus that can be reused
        releaseDeadThreadsBuffers();

        // Allocates or reuses a direct buffer of the specified capacity
        final ByteBuffer byteBuffer = getOrCreateBuffer(capacity);

        // The buffer created has to be remembered against its owner thread to be freed/reused later
        trackAllocatedBuffer(byteBuffer);

        // Prints a summary of all of the buffers allocated in the JVM
        if (Logger.isDebugEnabled(this)) {
            // Built only when debug is on, since it walks every tracked buffer.
            Logger.logDebug(this,
                    buildAllocationsSummary());
        }

        return byteBuffer;
    }

    /**
     * Allocates or reuses a direct buffer of the specified capacity.
     * @param capacity
     *     the buffer capacity [in]
     * @return the direct byte buffer (allocated or reused from the released ones)
     */
    private ByteBuffer getOrCreateBuffer(final int capacity) {

        final ByteBuffer byteBuffer;

        // Reuse needs an exact capacity match, e.g. a released 1000 B buffer never serves a 500 B
        // request.
        final Queue<ByteBuffer> releasedBuffers = m_releasedBuffers.get(capacity);
        if (releasedBuffers == null) {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this,
                        "Allocating a new direct buffer (capacity=" + capacity + " B) for thread="
                            + Thread.currentThread().getName() + " (" + LogUtil.getFirstStackClasses() + ")");
            }
            // A fresh direct buffer is allocated outside the Java heap.
            byteBuffer = ByteBuffer.allocateDirect(capacity);
        }
        else {
            if (Logger.isDebugEnabled(this)) {
                Logger.logDebug(this,
                        "Reusing a direct buffer (capacity=" + capacity + " B) for thread="
                            + Thread.currentThread().getName() + " (" + LogUtil.getFirstStackClasses() + ")");
            }

            // An empty queue is never kept in the map, because its entry is removed as soon as its
            // last buffer is polled.
            assert !releasedBuffers.isEmpty(); // Should never be empty, else that means we have a bug
            byteBuffer = releasedBuffers.poll();
            assert byteBuffer.capacity() == capacity;
            // Removing the empty queue keeps a null lookup meaning "nothing to reuse".
            if (releasedBuffers.isEmpty()) {
                m_releasedBuffers.remove(capacity);
            }

            // Clears the buffer to be reused
            byteBuffer.clear();
        }

        // clear() resets position to 0 and limit to capacity, so a reused buffer looks newly
        // allocated, but the bytes written by the previous owner are not erased.
        assert byteBuffer.remaining() == byteBuffer.capacity();

        return byteBuffer;
    }

    /**
     * Tracks a buffer that has been allocated by the caller thread.
     * @param byteBuffer
     *     the buffer just allocated through {@link DirectBufferManager} API [in]
     */
    private void trackAllocatedBuffer(final ByteBuffer byteBuffer) {

        // Buffers stay tracked against this thread until a later createDirectBuffer call sees it
        // dead; with no later call they are never released.
        final Thread thread = Thread.currentThread();
        List<ByteBuffer> allocatedBuffers = m_allocatedBuffers.get(thread);
        // The first buffer of a thread creates its list.
        if (allocatedBuffers == null) {
            allocatedBuffers = new ArrayList<ByteBuffer>();
            m_allocatedBuffers.put(thread, allocatedBuffers);
        }
        allocatedBuffers.add(byteBuffer);
    }

    /**
     * Releases the buffers that have been allocated by dead threads and thus that can be reused.
     */
    private void releaseDeadThreadsBuffers() {

        // An explicit iterator lets entries be removed during the scan without a
        // ConcurrentModificationException.
        final Iterator<Map.Entry<Thread, List<ByteBuffer>>> allocatedBuffersIterator =
                m_allocatedBuffers.entrySet().iterator();
        while (allocatedBuffersIterator.hasNext()) {
            final Map.Entry<Thread, List<ByteBuffer>> allocatedBuffersEntry = allocatedBuffersIterator.next();
            final Thread thread = allocatedBuffersEntry.getKey();

            // A thread that allocated was started, so not alive here means it has terminated.
            if (!thread.isAlive()) {
                final List<ByteBuffer> allocatedBuffers = allocatedBuffersEntry.getValue();

                if (Logger.isDebugEnabled(this)) {
                    Logger.logDebug(this,
                            "Releasing " + allocatedBuffers.size() + " direct buffers (total capacity="
                                + BufferUtil.computeTotalCapacity(allocatedBuffers) + " B) for dead thread="
                                + thread.getName());
                }

                // Thread is dead: add them into the queue of released buffers
                // and remove that thread from the map of all of allocations
                allocatedBuffersIterator.remove();
                // The entry leaves the owner map before its buffers are queued, so a buffer is
                // never in both maps.
                releaseBuffers(allocatedBuffers);
            }
        }
    }

    /**
     * Releases the buffers that have been allocated by a thread and that now can be reused.
     * @param buffers
     *     all of the buffers allocated by a just dead thread [in]
     */
    private void releaseBuffers(final List<ByteBuffer> buffers) {

        for (final ByteBuffer buffer : buffers) {

            // Buffers are grouped by capacity in FIFO queues, so the oldest released buffer of a
            // size is reused first.
            Queue<ByteBuffer> releasedBuffers = m_releasedBuffers.get(buffer.capacity());
            if (releasedBuffers == null) {
                releasedBuffers = new LinkedList<ByteBuffer>();
                m_releasedBuffers.put(buffer.capacity(),
                        releasedBuffers);
            }

            releasedBuffers.offer(buffer);
        }
    }

    /**
     * Builds a summary of all of the direct buffers allocations for debugging purpose.
     * @return the allocation summary
     */
    private String buildAllocationsSummary() {

        final StringBuilder summary = new StringBuilder();
        summary.append("Summary of direct buffers allocations:");
        long totalAllocatedCapacity = 0L;

        // Displays the number and total capacity of all of the buffers allocated by each thread
        for (final Map.Entry<Thread, List<ByteBuffer>> allocatedBuffersEntry : m_allocatedBuffers.entrySet()) {
            final Thread thread = allocatedBuffersEntry.getKey();
            final List<ByteBuffer> allocatedBuffers = allocatedBuffersEntry.getValue();
            final long totalCapacity = BufferUtil.computeTotalCapacity(allocatedBuffers);
            totalAllocatedCapacity += totalCapacity;
            summary.append("\nThread ").append(thread.getName()).append(" holds ").append(allocatedBuffers.size())
                    .append(" direct buffers (total capacity=").append(totalCapacity).append(" B)");
        }

        // This total counts only buffers held by tracked threads, not the released ones listed
        // next.
        summary.append("\n  => total allocated capacity: ").append(totalAllocatedCapacity).append(" B");

        // Displays the number and total capacity of all of the buffers released after their owner thread death
        final Collection<ByteBuffer> releasedBuffers = CollectionUtil.listFlat(m_releasedBuffers.values());
        summary.append("\n").append(releasedBuffers.size()).append(" released buffers (total capacity=")
                .append(BufferUtil.computeTotalCapacity(releasedBuffers)).append(" B) available to be reused");

        return summary.toString();
    }

    /**
     * Displays a summary of all of the allocations.
     * @return a description of all of the allocations made
     */
    @Override
    public String toString() {

        // The test compares this exact text, so any format change here breaks
        // TestThreadBufferFactory.
        return buildAllocationsSummary();
    }

}
