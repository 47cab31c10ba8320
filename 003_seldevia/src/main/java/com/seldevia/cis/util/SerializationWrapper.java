/*
 * Declares a serializable wrapper that returns the object it wraps.
 */
package com.seldevia.cis.util;

import java.io.Serializable;

/**
 * Serialization wrapper.
 */
public interface SerializationWrapper<T> extends Serializable {

    public T getWrappedObject();
}
