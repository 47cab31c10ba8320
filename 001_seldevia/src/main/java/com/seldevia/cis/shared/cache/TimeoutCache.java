package com.seldevia.cis.shared.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A cache whose entries expire a fixed time after they were put.
 */
public class TimeoutCache<K, V> {

    private final long m_timeoutMillis;

    /** Each value with the time it was put. */
    private final Map<K, Object[]> m_entries = new HashMap<K, Object[]>();

    public TimeoutCache(long timeoutMillis) {
        m_timeoutMillis = timeoutMillis;
    }

    /**
     * @return the value put for the key, or null if there is none or it has expired
     */
    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        Object[] entry = m_entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - (Long) entry[1] >= m_timeoutMillis) {
            m_entries.remove(key);
            return null;
        }
        return (V) entry[0];
    }

    public synchronized void put(K key, V value) {
        m_entries.put(key, new Object[] { value, System.currentTimeMillis() });
    }
}
