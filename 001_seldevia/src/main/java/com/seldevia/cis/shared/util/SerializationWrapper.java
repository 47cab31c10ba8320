package com.seldevia.cis.shared.util;

import java.io.Serializable;

/**
 * Object intended to be used to wrap another object to avoid making the wrapped object serializable. It is used to
 * replace an object containing a non serializable transient field, by another object not containing such a field.
 * <p>
 * Serializable objects could be wrapped this way as a replacement of the standard java serialization implementation,
 * but it is probably not useful preferable, for example to reduce the serial form size... Just let the default
 * implementation do the work !
 * 
 */
public interface SerializationWrapper<T> extends Serializable
{
	/**
	 * @return wrapped object
	 */
	T getWrappedObject();
	// No method intended to unwrap, because unwrapping must make the original object field serializable as well !
}
