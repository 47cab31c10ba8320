package com.seldevia.cis.yvv.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that drops its least recently used entry once it holds more than its maximal capacity.
 */
public class LruCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int m_maxCapacity;

    public LruCache(final int initialCapacity, final int maxCapacity) {
        super(initialCapacity, 0.75f, true);
        m_maxCapacity = maxCapacity;
    }

    @Override
    protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
        return size() > m_maxCapacity;
    }
}
