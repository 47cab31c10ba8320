/*
 * Turns maps of named String attributes into iterated objects; getRequiredAttributes names the
 * attributes each map should contain.
 */
package com.seldevia.cis.service.internal.content;

import java.util.Collection;
import java.util.Map;

/**
 * Helper interface for <code>ContentIterator</code>
 */
public interface ContentIteratorObjectFactory<T> {
    public Collection<String> getRequiredAttributes();

    public T createIteratedObject(Map<String, String> attributes);
}
