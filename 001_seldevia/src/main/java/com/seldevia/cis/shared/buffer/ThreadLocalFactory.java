package com.seldevia.cis.shared.buffer;

/**
 * Creates the thread locals of the application (see {@link ThreadLocalManager}).
 */
public interface ThreadLocalFactory {

    /**
     * Provides the value a thread local holds before it is set in a thread.
     */
    public interface InitialValueProvider<T> {
        T provideInitialValue();
    }

    <T> ThreadLocal<T> createThreadLocal();

    <T> ThreadLocal<T> createThreadLocal(InitialValueProvider<T> initialValueProvider);
}
