package com.seldevia.cis.service.internal.execution;

import com.seldevia.cis.shared.config.CISProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * An execution environment is, to some extent, an implementation of the
 * "Thread local" concept. As a low level mechanism, it is much more lightweight.<br>
 * An ExecutionEnvironment object is created per executer. It is not supposed to
 * be used any where else. It thus avoids the overhead of java thread local
 * storage.
 */
public class ExecutionEnvironment
{
	/**
	 * Creates the environment, to be called in an executer context
	 * @param properties content specific properties
	 */
	public ExecutionEnvironment(CISProperties properties)
	{
		assert (properties != null);
		// The constructing thread becomes the only thread allowed to call set and get. The object
		// must therefore be built inside the executer's own thread.
		m_executingThread = Thread.currentThread();
		// The map is not synchronized. The thread checks in set and get are what keep it to one
		// thread, and they run only when assertions are enabled.
		m_envObjects = new HashMap<Class<?>, Object>();
		m_properties = properties;
	}

	/**
	 * Sets an environment object, to be called by an callerClass.
	 * The callerClass must ensure only one of its objects sets an environment object.
	 * The callerClass must ensure it uses it only in the executer's thread context
	 * @param callerClass The class from which the setObject call is made
	 * @param o The object the callerClass wants to set
	 */
	public void set(Class<?> callerClass, Object o)
	{
		assert (Thread.currentThread() == m_executingThread): "Wrong executing thread: expected=" + m_executingThread + " but found=" + Thread.currentThread();
		assert(callerClass != null);
		assert(o != null);

		// A second call from the same caller class replaces the object it stored before.
		m_envObjects.put(callerClass, o);
	}

	/**
	 * Returns the specific object associated to the specified class.
	 * @param callerClass The class from which the getObject call is made
	 * @return The object set for this class, or null if none
	 */
	public Object get(Class<?> callerClass)
	{
		assert (Thread.currentThread() == m_executingThread): "Wrong executing thread: expected=" + m_executingThread + " but found=" + Thread.currentThread();
		assert(callerClass != null);

		return m_envObjects.get(callerClass);
	}

	/**
	 * Returns the CISProperties object
	 */
	public CISProperties getCISProperties()
	{
        	// Unlike set and get, this has no thread check.
        	return m_properties;
	}

	/**
	 * The only thread allowed to use this object
	 */
	private final Thread m_executingThread;
	/**
	 * Map of environment objects. Client classes as keys.
	 */
	private final Map<Class<?>, Object> m_envObjects;
	/**
	 *  CISProperties object
	 */
        private final CISProperties m_properties;
}
