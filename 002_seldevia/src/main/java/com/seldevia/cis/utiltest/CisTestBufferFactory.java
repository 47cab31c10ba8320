package com.seldevia.cis.utiltest;

import com.seldevia.cis.shared.log.LogUtil;
import com.seldevia.cis.shared.log.Logger;
import com.seldevia.cis.yvv.util.CollectionUtil;
import com.seldevia.cis.yvv.util.buffer.BufferUtil;
import com.seldevia.cis.yvv.util.buffer.DirectBufferFactory;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Implementation of <code>DirectBufferFactory</code> to be used in unit
 * tests.
 * <p>
 * Keeps allocated buffers during unit tests run and provides methods to have
 * them released between unit tests so that they can be reused.
 *
 */
class CisTestBufferFactory implements DirectBufferFactory
{

    /**
     * Creates a new test direct buffer factory
     */
    public CisTestBufferFactory()
    {
        m_allocatedBuffers = new HashMap<Integer, Queue<ByteBuffer>>();
        m_availableBuffers = new HashMap<Integer, Queue<ByteBuffer>>();
    }

    /**
     * {@inheritDoc}
     *
     * Creates a buffer of the specified capacity, either by creating a direct
     * buffer if there is none available in the directory or reusing an already
     * existing direct buffer.
     */
    public synchronized ByteBuffer createDirectBuffer(int capacity)
    {
        // Check whether a direct buffer was allocated for this capacity
        Queue<ByteBuffer> buffers = m_availableBuffers.get(capacity);
        // Reuse requires an exact capacity match: a request for 100 B never takes a 200 B buffer.
        ByteBuffer buffer;
        // A null queue means no buffer of this capacity is available, because empty queues are
        // always removed from the map.
        if (buffers == null)
        {
            // Log
            if (Logger.isDebugEnabled(this))
            {
                Logger.logDebug(this,
                                "Allocating new direct buffer (capacity=" + capacity + " B)" + " for thread="
                                        + Thread.currentThread().getName() + " (" + LogUtil.getFirstStackClasses()
                                        + ")");
            }

            // Allocate direct buffer
            buffer = doAllocateBuffer(capacity);
        }
        else
        {
            // Log
            if (Logger.isDebugEnabled(this))
            {
                Logger.logDebug(this,
                                "Reusing direct buffer (capacity=" + capacity + " B)" + " for thread="
                                        + Thread.currentThread().getName() + " (" + LogUtil.getFirstStackClasses()
                                        + ")");
            }

            // Get direct buffer
            assert buffers.size() != 0;
            // The buffer stays listed in m_allocatedBuffers, so the next release makes it
            // available again.
            buffer = buffers.poll();
            // Removing the emptied queue keeps the null check above the only test for
            // availability.
            if (buffers.size() == 0)
            {
                // Buffers of this capacity are all used for this from now
                // => remove them from available buffers dir
                m_availableBuffers.remove(capacity);
            }
            // A reused buffer may hold the last user's position and limit; clearing them makes
            // remaining() equal capacity() again.
            buffer.clear();
        }

        // Log
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, buildAllocationsSummary());
        }

        // Check & return
        assert buffer.remaining() == buffer.capacity();
        return buffer;
    }

    /**
     * Makes all the direct buffers allocated within previous unit tests
     * available again for reuse.
     */
    public synchronized void releaseAllocatedBuffers()
    {
        // Log
        if (Logger.isDebugEnabled(this))
        {
            Logger.logDebug(this, "Releasing all direct buffers");
        }

        // Release allocated buffers
        m_availableBuffers.clear();
        // Every allocated buffer becomes available, including ones still held by earlier tests, so
        // this is only called between tests. Each queue is copied so that polling available
        // buffers never removes them from the allocated record.
        for (Map.Entry<Integer, Queue<ByteBuffer>> allocatedBuffersEntry : m_allocatedBuffers.entrySet())
        {
            Collection<ByteBuffer> allocatedBuffers = allocatedBuffersEntry.getValue();
            m_availableBuffers.put(allocatedBuffersEntry.getKey(), new LinkedList<ByteBuffer>(allocatedBuffers));
        }
    }

    /**
     * Allocates a new direct buffer of the specified capacity.
     *
     * @param capacity
     *            capacity of buffer
     * @return direct buffer
     */
    private ByteBuffer doAllocateBuffer(int capacity)
    {
        // Create direct buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);

        // Store buffer to be able to reuse it later
        Queue<ByteBuffer> allocatedBuffers = m_allocatedBuffers.get(capacity);
        // The first buffer of a capacity creates that capacity's queue.
        if (allocatedBuffers == null)
        {
            allocatedBuffers = new LinkedList<ByteBuffer>();
            m_allocatedBuffers.put(capacity, allocatedBuffers);
        }
        allocatedBuffers.offer(buffer);

        return buffer;
    }

    /**
     * Builds a message describing the currently allocated direct buffers.
     *
     * @return message
     */
    private String buildAllocationsSummary()
    {
        // Initialize
        StringBuilder summary = new StringBuilder();
        summary.append("Summary of direct buffers allocations:");

        // Allocated buffers
        Collection<ByteBuffer> allocatedBuffers = CollectionUtil.listFlat(m_allocatedBuffers.values());
        summary.append(" ")
                .append(allocatedBuffers.size())
                .append(" allocated buffers (total capacity=")
                .append(BufferUtil.computeTotalCapacity(allocatedBuffers))
                .append(" B)");

        // Available buffers
        Collection<ByteBuffer> availableBuffers = CollectionUtil.listFlat(m_availableBuffers.values());
        summary.append(" ")
                .append(availableBuffers.size())
                .append(" available buffers (total capacity=")
                .append(BufferUtil.computeTotalCapacity(availableBuffers))
                .append(" B)");

        return summary.toString();
    }

    /**
     * Data about direct buffers to handle that are allocated whenever
     * requested. The keys are buffer capacities (to index directly) and the
     * values are the collections of direct buffers of the specified capacity.
     */
    private final Map<Integer, Queue<ByteBuffer>> m_allocatedBuffers;

    /**
     * Data about direct buffers to handle that may be reused. The keys are -
     * like for the allocated direct buffers directory - buffer capacities and
     * the values are collections of available direct buffers of a specified
     * capacity.
     */
    private final Map<Integer, Queue<ByteBuffer>> m_availableBuffers;

}
