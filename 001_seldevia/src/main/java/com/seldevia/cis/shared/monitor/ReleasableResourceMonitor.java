package com.seldevia.cis.shared.monitor;

import com.seldevia.cis.shared.config.CISProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that holds a registry of live releasable resources and provides a report of unreleased resources.
 *
 * The 'take resource' operation as well as the 'release resource' operation are applied to each
 * resource that is supposed to be released.
 * All registry operations are synchronized.
 *
 * <p>
 * The ReleasableResourceMonitor is activated by a configuration property.
 * By default this monitor is not active.
 */
public class ReleasableResourceMonitor
{
	/** The default activation status of the monitor. */
	static final boolean DEFAULT_ACTIVATION = false;

	/** Set to true only if the monitor is activated. */
	public static final boolean ENABLED = isEnabled();

	/**
	 * Registry of live resources that can be released.
	 * An entry is removed when the 'release resource' operation is applied on its resource.
	 * When the ReleasableResourceMonitor is active all open resources are recorded in this registry
	 * by using the 'take resource' operation.
	 * Each registered resource has the stack trace of its creation associated with it, which is retrieved
	 * and stored in the registry when the 'take resource' operation is called on that resource.
	 * Key: a ResourceId object representing a releasable resource that was not yet released
	 * Value: creation information about that resource
	 */
	private static final Map<ResourceId, ResourceCreationEntry> REGISTERED_RESOURCE_MAP = new LinkedHashMap<ResourceId, ResourceCreationEntry>();

	//---------------------------------------------------------------------------------------------

    /**
     * Registers a resource for leak detection.
     * It will be marked as unreleased until it is passed to {@link #resourceReleased} method call.
     * The resource is identified by reference ({@code "=="}).
     *
     * @param resource the resource to be registered
     */
    public static void resourceTaken(Object resource) {
		// ENABLED is checked outside the lock, so a disabled monitor costs only a field read per
		// call.
		if (ENABLED) {
			// The cast passes a null array rather than an array holding one null, so the entry has
			// no linked resources.
			resourceTakenInternal(resource, (Object[])null);
		}
	}

	/**
	 * Registers releasable resource to be tracked by the resource monitor
	 * @param resource the releaseable resource
	 * @param linkedResources the linked resources
	 */
    public static void resourceTaken(Object resource, Object... linkedResources) {
		if (ENABLED) {
			resourceTakenInternal(resource, linkedResources);
		}
	}

	/**
	 * Notifies the monitor that a resource has been released.
	 * @param resource the released resource
	 */
	public static void resourceReleased(Object resource) {
		if (ENABLED) {
			resourceReleasedInternal(resource);
		}
	}

	/**
	 * Clears the resource registry.
	 */
	public static void clearResourceRegistry() {
		if (ENABLED) {
			clearResourceRegistryInternal();
		}
	}

	/**
	 * Checks if leaking resources were detected by the resource monitor
	 * @return true if there are unreleased resources registered
	 */
	public static synchronized boolean detectsUnreleasedResources() {
		return ENABLED && REGISTERED_RESOURCE_MAP.size() > 0;
	}

	/**
	 * Generates a human-readable string that reports all instances that are marked as leaking ones
	 * @return human-readable string with all information about leak instances
	 */
	public static synchronized String getUnreleasedResourcesReport() {
		// Only checked with assertions on. Without them a disabled monitor yields an empty report.
		assert checkEnabled();
		final StringBuilder reportBuilder = new StringBuilder();
		appendUnreleasedResourcesReport(reportBuilder);
		return reportBuilder.toString();
	}

	/**
	 * Adds to the specified string builder an information about all instances that are marked as leaking ones.
	 * @param reportBuilder string builder to add leaking instances information to
	 */
	public static synchronized void appendUnreleasedResourcesReport(final StringBuilder reportBuilder) {
		assert checkEnabled();
		// LinkedHashMap keeps registration order, so the report lists resources oldest first.
		for (final ResourceCreationEntry unreleasedResource : REGISTERED_RESOURCE_MAP.values()) {
			reportBuilder.append("Unreleased resource ").append(unreleasedResource.getResourceName()).append("\n");
			for (final StackTraceElement stackTraceElement : unreleasedResource.m_creationStackTrace) {
				reportBuilder.append("    at ").append(stackTraceElement).append("\n");
			}

			final Object[] linkedResources = unreleasedResource.m_linkedResources;
			if (linkedResources != null) {
				for (final Object linkedResource : linkedResources) {
					// A fresh ResourceId finds the registered key because equality is by
					// reference. A linked resource that is absent, because it was released or
					// never taken, is reported as free. Linked resources must not be null.
					final ResourceCreationEntry linkedResourceCreationEntry = REGISTERED_RESOURCE_MAP.get(new ResourceId(linkedResource));
					if (linkedResourceCreationEntry == null) {
						reportBuilder.append(" -> linked to free resource ").append(linkedResource.getClass().getName()).append("\n");
					} else {
						reportBuilder.append(" -> linked to unreleased resource ").append(linkedResourceCreationEntry.getResourceName()).append("\n");
					}
				}
			}
		}
	}

	/**
	 * Checks if resource monitoring is enabled.
	 * Any failure while reading or validating the configuration disables the monitor.
	 *
	 * @return true in case the resource monitor is activated with the corresponding configuration property.
	 */
	private static boolean isEnabled() {
		// Any Throwable, including errors from reading the configuration, leaves the monitor off.
		// ENABLED is fixed at class initialization.
		boolean enabled;
		try {
			final CISProperties properties = new CISProperties();
			MonitorProperty.validate(properties);
			enabled = MonitorProperty.RELEASABLE_RESOURCE_ENABLED.getBooleanValue(properties);
		} catch (Throwable t) {
			enabled = false;
		}

		return enabled;
	}

	/**
	 * Asserts that resource monitoring is enabled.
	 * @return true
	 */
	private static boolean checkEnabled() {
		// Returns true so callers can wrap it in assert and pay nothing when assertions are off.
		assert ENABLED: ReleasableResourceMonitor.class.getSimpleName() + " is not enabled; set the " + MonitorProperty.RELEASABLE_RESOURCE_ENABLED.getName() + " property";
		return true;
	}

	/**
	 * Registers the resource together with its creation stack trace.
	 * @param resource resource to be registered
	 * @param linkedResources resources linked to the registered one
	 * @throws IllegalStateException if the resource is already registered
	 */
	private static synchronized void resourceTakenInternal(final Object resource, final Object... linkedResources) {
		assert resource != null;

		final ResourceId resourceId = new ResourceId(resource);
		// get returns the existing entry for the same object. A non-null result means the object
		// was taken twice.
		final ResourceCreationEntry registeredEntry = REGISTERED_RESOURCE_MAP.get(resourceId);
		if (registeredEntry != null) {
			throw new IllegalStateException("Releasable resource " + registeredEntry.getResourceName() +
					" has already been taken. It should not be taken twice.");
		}
		REGISTERED_RESOURCE_MAP.put(resourceId, new ResourceCreationEntry(resourceId, linkedResources));
		// Ids are assigned only after registration succeeds. For example, the first resource taken
		// gets id 0 and the next gets id 1.
		resourceId.setId();
	}

	/**
	 * Removes the resource from the registry.
	 * @param resource resource to be unregistered
	 */
	private static synchronized void resourceReleasedInternal(final Object resource) {
		// Releasing a resource that was never taken, or was already released, is a no-op.
		REGISTERED_RESOURCE_MAP.remove(new ResourceId(resource));
	}

	private static synchronized void clearResourceRegistryInternal() {
		REGISTERED_RESOURCE_MAP.clear();
	}

	//---------------------------------------------------------------------------------------------

	/**
	 * Class that holds data about taken resource to be registered.
	 */
	private static class ResourceCreationEntry {
		/**
		 * Stack trace elements whose class names don't start with these prefixes are not considered relevant.
		 */
		private static final String[] RELEVANT_STACK_TRACE_PREFIXES = {"java", "com.emc", "com.seldevia"};
		/**
		 * Prefix match also excludes the nested classes of the monitor, such as
		 * ReleasableResourceMonitor$ResourceCreationEntry.
		 */
		private static final String THIS_CLASS_NAME = ReleasableResourceMonitor.class.getName();
		private static final String THREAD_CLASS_NAME = Thread.class.getName();
		/**
		 * The Thread.getStackTrace frame must be dropped explicitly because the "java" prefix
		 * would otherwise keep it.
		 */
		private static final String GET_STACK_TRACE_METHOD = "getStackTrace";

		private final ResourceId m_resourceId;
		private final Object[] m_linkedResources;
		private final StackTraceElement[] m_creationStackTrace;

		ResourceCreationEntry(final ResourceId resourceId, final Object[] linkedResources) {
			assert resourceId != null;
			m_resourceId = resourceId;
			// Captured while the lock is held. Frames of the monitor are filtered out, so the
			// trace starts at the code that called resourceTaken.
			m_creationStackTrace = getCreationStackTrace();
			m_linkedResources = linkedResources;
		}

		String getResourceName() {
			return m_resourceId.getResourceName();
		}

		/**
		 * Returns an array with relevant elements of a logical stack trace.
		 * The class names for the stack trace elements must start
		 * with one of the prefixes in RELEVANT_STACK_TRACE_PREFIXES and not with THIS_CLASS_NAME.
		 */
		private static StackTraceElement[] getCreationStackTrace() {
			final List<StackTraceElement> relevantStackTrace = new ArrayList<StackTraceElement>();
			for (final StackTraceElement stackTraceElement :  Thread.currentThread().getStackTrace())	{
				if (isRelevantStackTraceElement(stackTraceElement)) {
					relevantStackTrace.add(stackTraceElement);
				}
			}

			return relevantStackTrace.toArray(new StackTraceElement[relevantStackTrace.size()]);
		}

		private static boolean isRelevantStackTraceElement(final StackTraceElement stackTraceElement) {
			final String stackTraceElementClassName = stackTraceElement.getClassName();
			return hasRelevantStackTracePrefix(stackTraceElementClassName) &&
				   !isThisClassStackTrace(stackTraceElementClassName) &&
				   !isGetStackTrace(stackTraceElement);
		}

		private static boolean hasRelevantStackTracePrefix(final String stackTraceElementClassName) {
			for (final String relevantStackTracePrefix : RELEVANT_STACK_TRACE_PREFIXES) {
				// Plain prefix match, so "java" also keeps frames from "javax." packages. All
				// other frames are dropped.
				if (stackTraceElementClassName.startsWith(relevantStackTracePrefix)) {
					return true;
				}
			}
			return false;
		}

		private static boolean isThisClassStackTrace(final String stackTraceElementClassName) {
			return stackTraceElementClassName.startsWith(THIS_CLASS_NAME);
		}

		private static boolean isGetStackTrace(final StackTraceElement stackTraceElement) {
			return
				stackTraceElement.getClassName().startsWith(THREAD_CLASS_NAME) &&
				stackTraceElement.getMethodName().equals(GET_STACK_TRACE_METHOD);
		}
	}

	//---------------------------------------------------------------------------------------------

	/**
	 * Wrapper class for {@code java.lang.Object} that provides an internal ID and name to that object.
	 */
	private static class ResourceId {
		/**
		 * Shared counter guarded by the class lock of nextId. It is an int, so it wraps after
		 * Integer.MAX_VALUE registrations.
		 */
		private static int m_nextId = 0;

		private final Object m_resource;
		/**
		 * Null until setId runs, and then the name shows "id=null".
		 */
		private Integer m_id;

		/**
		 * Constructor that sets the enclosed object.
		 * @param resource the object enclosed by this resource id; it should not be null
		 */
		ResourceId(final Object resource) {
			assert resource != null;
			m_resource = resource;
		}

		/**
		 * Returns a string that identifies the enclosed object by relating the object's class name with the registered id.
		 * @return a string that identifies the enclosed object
		 */
		String getResourceName() {
			// For example "java.io.FileInputStream (id=3)".
			return m_resource.getClass().getName() + " (id=" + m_id + ")";
		}

		/**
		 * Sets an internal id to the resource. A unique value is internally generated.
		 */
		void setId() {
			m_id = nextId();
		}

		private static synchronized int nextId() {
			return m_nextId++;
		}

		/**
		 * Checks if the specified object equals this object.
		 * @param o the object to check for equality
		 * @return true if we have an object of type ResourceId enclosing a resource with the same reference as this object's.
		 */
		@Override
		public boolean equals(final Object o) {
			// Reference equality, so distinct resources that are equal by equals() are still
			// tracked separately.
			return o instanceof ResourceId && m_resource == ((ResourceId)o).m_resource;
		}

		/**
		 * Uses the hash code of {@code m_resource}, which is the same
		 * for {@code ResourceId} objects enclosing the same object.
		 * This method must be consistent with the equals method for this object to work.
		 * @return the hash code for this object
		 */
		@Override
		public int hashCode() {
			// Objects with the same reference always share this hash. If a resource's own hashCode
			// changes while it is registered, release and report lookups will not find it.
			return m_resource.hashCode();
		}
	}
}
