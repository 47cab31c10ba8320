package com.seldevia.cis.shared.buffer;

/**
 * Creates thread locals through the factory shared by the whole JVM (plain thread locals unless
 * another factory is set, as the unit tests do).
 */
public class ThreadLocalManager {

    /** The thread local factory shared by the whole JVM. */
    private static volatile ThreadLocalFactory s_threadLocalFactory = new ThreadLocalFactory() {

        public <T> ThreadLocal<T> createThreadLocal() {
            return new ThreadLocal<T>();
        }

        public <T> ThreadLocal<T> createThreadLocal(final InitialValueProvider<T> initialValueProvider) {
            return ThreadLocal.withInitial(initialValueProvider::provideInitialValue);
        }
    };

    public static void setThreadLocalFactory(final ThreadLocalFactory threadLocalFactory) {
        assert threadLocalFactory != null;
        s_threadLocalFactory = threadLocalFactory;
    }

    public static <T> ThreadLocal<T> createThreadLocal() {
        return s_threadLocalFactory.createThreadLocal();
    }

    public static <T> ThreadLocal<T> createThreadLocal(final ThreadLocalFactory.InitialValueProvider<T> initialValueProvider) {
        return s_threadLocalFactory.createThreadLocal(initialValueProvider);
    }
}
