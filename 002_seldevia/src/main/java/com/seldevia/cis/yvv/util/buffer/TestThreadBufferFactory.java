package com.seldevia.cis.yvv.util.buffer;

import com.seldevia.cis.utiltest.YvvTestCase;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Tests {@link ThreadBufferFactory}.
 *
 */
public class TestThreadBufferFactory extends YvvTestCase {

    /** The buffer factory shared by all test methods and that will be monitored (i.e. prints a summary of allocations). */
    private static final ThreadBufferFactory BUFFER_FACTORY = new ThreadBufferFactory();

    /** The number of buffers allocated by dead threads. */
    private static final int BUFFER_NUMBER_ALLOCATED = 3;

    /** The number of buffers to be reused and allocated from the current thread. */
    private static final int BUFFER_NUMBER_REUSED_OR_ALLOCATED = 5;

    /** The capacity of buffers to be allocated. */
    private static final int BUFFER_SIZE = 500 * 1000;

    @Override
    public void doSetUp() throws Exception {

        // Every test routes DirectBufferManager to this one static factory so its summary text can
        // be checked; state carries over between test methods.
        DirectBufferManager.setDirectBufferFactory(BUFFER_FACTORY);
    }

    /**
     * Check that a thread can allocate and free its direct buffers with a 0 to BUFFER_NUMBER_ALLOCATED allocator.
     * @throws InterruptedException
     *     interrupted while waiting for the allocating threads
     */
    public void testAllocateAndDeallocateBuffer() throws InterruptedException {

        final Collection<Thread> threadList = new ArrayList<Thread>();

        for (int i = 0; i < BUFFER_NUMBER_ALLOCATED; ++i) {
            final BufferCreator bc = new BufferCreator();
            final Thread t = new Thread(bc);
            threadList.add(t);
            t.start();
        }

        for (final Thread t : threadList) {
            // The creator threads must be dead before the main thread allocates, so their buffers
            // are released to the pool rather than still held.
            t.join(10000);
        }

        // The first call releases the 3 dead threads' buffers; 3 calls reuse them and 2 allocate,
        // so main holds 5 x 500000 = 2500000 B and nothing remains to reuse.
        for (int i = 0; i < BUFFER_NUMBER_REUSED_OR_ALLOCATED; ++i) {
            DirectBufferManager.createDirectBuffer(BUFFER_SIZE);
        }

        // The expected text assumes the test runs on a thread named "main" and that no other live
        // thread holds buffers from this factory.
        assertEquals("Test number of allocated buffer",
                BUFFER_FACTORY.toString(),
                "Summary of direct buffers allocations:\n"
                    + "Thread main holds 5 direct buffers (total capacity=2500000 B)\n"
                    + "  => total allocated capacity: 2500000 B\n"
                    + "0 released buffers (total capacity=0 B) available to be reused");
    }

    /**
     * Each run allocates one buffer and ends, leaving that buffer tracked against a dead thread.
     */
    private class BufferCreator implements Runnable {

        @Override
        public void run() {

            DirectBufferManager.createDirectBuffer(BUFFER_SIZE);
        }
    }

}
